/*
 * Lets objects built with new receive @Autowired, @Value and @Resource injection from the running
 * container. The nested processor is registered as a bean, receives the container's factory and
 * publishes it in a shared static field. inject reads that field and calls autowireBean on the
 * given object. Calling inject before the processor has received the factory, or after its destroy
 * cleared the field, throws IllegalStateException.
 */
package com.jalrotia.commonspring.injector;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.lang.NonNull;

/**
 * 扩展自动注入: 为不由容器创建的对象(如 new 出来的对象)注入 {@code @Autowired}、{@code @Value}、{@code @Resource} 成员
 *
 * @see com.jalrotia.commonspring.annotation.EnableExtAutowiredInjector
 */
public final class ExtAutowiredInjector {

    /**
     * Shared by every caller of inject; volatile so a factory published on one thread is seen by
     * inject on other threads.
     */
    private static volatile AutowireCapableBeanFactory beanFactory;

    private ExtAutowiredInjector() {
    }

    /**
     * 从当前容器为bean注入其成员
     *
     * @param bean 不由容器创建的对象
     * @return bean本身
     */
    public static <T> T inject(T bean) {
        // Read once into a local so the null check and the autowireBean call use the same factory,
        // even if destroy clears the field in between.
        AutowireCapableBeanFactory factory = beanFactory;
        if (factory == null) {
            throw new IllegalStateException("ExtAutowiredInjector is not enabled, please use @EnableExtAutowiredInjector "
                    + "or @EnableFeature(enableExtAutowiredInjector = true).");
        }
        factory.autowireBean(bean);
        return bean;
    }

    /**
     * 将容器的beanFactory交给 {@link ExtAutowiredInjector}
     */
    public static class ExtAutowiredInjectorProcessor implements BeanFactoryAware, DisposableBean {

        private AutowireCapableBeanFactory ownFactory;

        @Override
        public void setBeanFactory(@NonNull BeanFactory factory) {
            ownFactory = (AutowireCapableBeanFactory) factory;
            beanFactory = ownFactory;
        }

        @Override
        public void destroy() {
            // Clears the shared field only while it still holds this processor's own factory, so
            // closing one context does not unset a factory published later by another context.
            if (beanFactory == ownFactory) {
                beanFactory = null;
            }
        }
    }
}
