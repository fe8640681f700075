/*
 * Bean-definition registrar that picks one FeatureRegistrarProxy through ServiceLoader when it is
 * constructed, then forwards registerBeanDefinitions to it. On construction it reads a
 * comma-separated system property of canonical class names to skip. It loads every proxy
 * implementation, drops the excluded ones, sorts the rest by getOrder ascending and keeps the
 * first. At registration it throws IllegalStateException if it kept none, and otherwise passes the
 * metadata and registry on unchanged.
 */
package com.jalrotia.commonspring.lite.register;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.Ordered;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.NonNull;

/**
 * {@link com.jalrotia.commonspring.lite.EnableFeature} 对应的{@link  ImportBeanDefinitionRegistrar 具体实现}门面实现
 * <p>
 *     基于SPI机制动态获取依赖于EnableFeature的注解实现{@link FeatureRegistrarProxy#registerBeanDefinitions}
 * </p>
 * <p>
 *   - {@code -Dcom.jalrotia.commonspring.lite.register.FeatureRegistrarFace.excludes}表示排除{@link FeatureRegistrarProxy FeatureProxy}
 *   <br>可通过 <b>-Dcom.jalrotia.commonspring.lite.register.FeatureRegistrarFace.excludes="my.custom.ProxyB, my.custom.ProxyA"</b>
 *   的方式排除指定<b>FeatureProxy</b>（按类的canonical name匹配）
 * </p>
 * <p>
 *    注意：
 *    如果存在两个及以上该类的实现，也只会取Order优先级最高的一个实现。
 * </p>
 */
public class FeatureRegistrarFace implements ImportBeanDefinitionRegistrar {

    /**
     * 用于排除注册{@link FeatureRegistrarProxy}
     */
    public static final String EXCLUDES_FEATURE_REGISTRAR = FeatureRegistrarFace.class.getName() + ".excludes";
    
    /**
     * 真实proxy
     * <p>
     *     用于SPI机制动态获取依赖于EnableFeature的注解实现{@link FeatureRegistrarProxy#registerBeanDefinitions}
     * </p>
     */
    protected FeatureRegistrarProxy featureRegistrarProxy;
    
    /**
     * 初始化
     * <p>
     * 根据SPI机制获取真实proxy{@link FeatureRegistrarProxy}
     * <p>注意：如果存在两个及以上该类的实现，也只会取Order优先级最高的一个实现。</p>
     * </p> 
     */
    public FeatureRegistrarFace() {
        // The proxy is chosen once per instance, so the excludes property must be set before
        // Spring creates this registrar. Changes made later are not seen.
        init();
    }
    
    private void init() {
        Set<String> excludeSet = new HashSet<>();
        String excludes = System.getProperty(EXCLUDES_FEATURE_REGISTRAR);
        if (excludes != null) {
            // For example, " my.ProxyA, ,my.ProxyB " splits and trims to "my.ProxyA", "" and
            // "my.ProxyB". The empty piece is filtered out, which leaves two names.
            excludeSet.addAll(Arrays.stream(excludes.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet()));
        }
        ServiceLoader<FeatureRegistrarProxy> serviceLoader = ServiceLoader.load(FeatureRegistrarProxy.class);
        Iterator<FeatureRegistrarProxy> iterator = serviceLoader.iterator();
        List<FeatureRegistrarProxy> list = new ArrayList<>(8);
        while (iterator.hasNext()) {
            FeatureRegistrarProxy next = iterator.next();
            // Matching uses the canonical name, so a nested class is listed with dots
            // (Outer.Inner). Anonymous classes have no canonical name and can never match.
            if (excludeSet.contains(next.getClass().getCanonicalName())) {
                continue;
            }
            list.add(next);
        }
        // Lower getOrder sorts first, so -5 wins over 0. List.sort is stable, so ties keep
        // ServiceLoader order.
        list.sort(Comparator.comparing(Ordered::getOrder));
        if (list.size() > 0) {
            featureRegistrarProxy = list.get(0);
        }
    }
    
    @Override
    public void registerBeanDefinitions(@NonNull AnnotationMetadata annotationMetadata, @NonNull BeanDefinitionRegistry registry) {
        // Reached when no implementation is on the classpath or every one was excluded.
        if (featureRegistrarProxy == null) {
            throw new IllegalStateException("There is no corresponding feature registrar, please introduce the relevant implementation.");
        }
        featureRegistrarProxy.registerBeanDefinitions(annotationMetadata, registry);
    }
}
