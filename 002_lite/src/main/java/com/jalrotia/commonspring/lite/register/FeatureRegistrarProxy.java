package com.jalrotia.commonspring.lite.register;

import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.Ordered;

/**
 * {@link com.jalrotia.commonspring.lite.EnableFeature} 对应的{@link  ImportBeanDefinitionRegistrar 具体实现}
 * <p>
 *     proxy实现仅作为中转，通过SPI机制加载
 * </p>
 */
public interface FeatureRegistrarProxy extends ImportBeanDefinitionRegistrar, Ordered { }
