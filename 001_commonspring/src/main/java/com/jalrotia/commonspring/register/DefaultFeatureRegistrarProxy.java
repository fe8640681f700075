/*
 * Turns the attributes of EnableFeature on an importing class into bean definitions. The first
 * nested ParameterRecorder becomes a ParameterRecorderAdvice built from its five settings. The
 * three boolean switches register the anti-duplication advisor, the Redis lock aspect and the
 * injector processor. Each bean is registered under a fixed name, and getOrder puts this
 * implementation after any with a smaller order value.
 */
package com.jalrotia.commonspring.register;

import com.jalrotia.commonspring.aop.AntiDuplicationPointcutAdvisor;
import com.jalrotia.commonspring.aop.ParameterRecorderAdvice;
import com.jalrotia.commonspring.injector.ExtAutowiredInjector;
import com.jalrotia.commonspring.lite.EnableFeature;
import com.jalrotia.commonspring.lite.register.FeatureRegistrarProxy;
import com.jalrotia.commonspring.lock.DefaultRedisLockSupport;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.NonNull;

/**
 * {@link EnableFeature @EnableFeature} 的默认实现, 通过SPI加载
 *
 * @see com.jalrotia.commonspring.lite.register.FeatureRegistrarFace
 */
public class DefaultFeatureRegistrarProxy implements FeatureRegistrarProxy {

    private static final Logger log = LoggerFactory.getLogger(DefaultFeatureRegistrarProxy.class);

    @Override
    public void registerBeanDefinitions(@NonNull AnnotationMetadata annotationMetadata, @NonNull BeanDefinitionRegistry registry) {
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                annotationMetadata.getAnnotationAttributes(EnableFeature.class.getName()));
        // No EnableFeature attributes on the importing class: nothing is registered.
        if (attributes == null) {
            return;
        }
        AnnotationAttributes[] parameterRecorders = attributes.getAnnotationArray("enableParameterRecorder");
        // An empty array means the recorder is off; only the first element is read and any further
        // ones are ignored.
        if (parameterRecorders.length > 0) {
            AnnotationAttributes recorder = parameterRecorders[0];
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(ParameterRecorderAdvice.class);
            // The prefix arrays become sets, so duplicates collapse; the five arguments are passed
            // by position and must follow the ParameterRecorderAdvice constructor's order.
            builder.addConstructorArgValue(Arrays.stream(recorder.getStringArray("includePrefixes")).collect(Collectors.toSet()));
            builder.addConstructorArgValue(Arrays.stream(recorder.getStringArray("excludePrefixes")).collect(Collectors.toSet()));
            builder.addConstructorArgValue(recorder.getEnum("parameterHandleMode"));
            builder.addConstructorArgValue(recorder.getBoolean("pretty"));
            builder.addConstructorArgValue(recorder.getClassArray("ignoreParamTypes"));
            log.info("register spring-bean {} with {}", ParameterRecorderAdvice.BEAN_NAME, recorder);
            registry.registerBeanDefinition(ParameterRecorderAdvice.BEAN_NAME, builder.getBeanDefinition());
        }
        // AUTOWIRE_CONSTRUCTOR lets the container resolve the advisor's constructor arguments from
        // beans in the context.
        if (attributes.getBoolean("enableAntiDuplicate")) {
            // 构造参数AntiDuplicateExecutor由使用方提供
            registry.registerBeanDefinition(AntiDuplicationPointcutAdvisor.BEAN_NAME,
                    BeanDefinitionBuilder.genericBeanDefinition(AntiDuplicationPointcutAdvisor.class)
                            .setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR)
                            .getBeanDefinition());
        }
        // SynchronizedAop's only constructor takes a StringRedisTemplate, which the container
        // supplies from a bean in the context.
        if (attributes.getBoolean("enableLockAnno")) {
            registerByClassName(registry, DefaultRedisLockSupport.SynchronizedAop.class);
        }
        if (attributes.getBoolean("enableExtAutowiredInjector")) {
            registerByClassName(registry, ExtAutowiredInjector.ExtAutowiredInjectorProcessor.class);
        }
    }

    /**
     * 与 {@code @Import} 一样以全类名作为bean名称注册
     */
    private static void registerByClassName(BeanDefinitionRegistry registry, Class<?> clazz) {
        // The fully qualified name, e.g.
        // com.jalrotia.commonspring.lock.DefaultRedisLockSupport$SynchronizedAop, is the name
        // @Import would give the same class, so importing it directly targets the same bean name.
        registry.registerBeanDefinition(clazz.getName(), BeanDefinitionBuilder.genericBeanDefinition(clazz).getBeanDefinition());
    }

    @Override
    public int getOrder() {
        // Lowest precedence: ordered after every implementation with a smaller order value.
        return LOWEST_PRECEDENCE;
    }
}
