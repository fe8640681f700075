/*
 * Registers the ParameterRecorder aspect as a bean named "parameterRecorder" when a configuration
 * class imports this registrar through EnableParameterRecorder. It copies the annotation's
 * attributes into positional constructor arguments. The order they are added in must therefore
 * match the five-argument constructor: include prefixes, exclude prefixes, handle mode, pretty
 * flag, then ignored types.
 */
package com.jalrotia.commonspring.aop;

import com.jalrotia.commonspring.annotation.EnableParameterRecorder;
import com.jalrotia.commonspring.enums.ParameterHandleModeEnum;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.lang.NonNull;

/**
 * 参数记录器 {@code ImportBeanDefinitionRegistrar}
 * <p>
 *
 *
 * @see ParameterRecorder
 * @see EnableParameterRecorder
 * @see com.jalrotia.commonspring.annotation.RecordParameters
 * @see com.jalrotia.commonspring.annotation.IgnoreRecordParameters
 */
public class ParameterRecorderRegistrar implements ImportBeanDefinitionRegistrar {
    
    private static final Logger log = LoggerFactory.getLogger(ParameterRecorderRegistrar.class);
    
    @Override
    public void registerBeanDefinitions(AnnotationMetadata annotationMetadata, @NonNull BeanDefinitionRegistry registry) {
        Set<String> includePrefixes = null;
        Set<String> excludePrefixes = null;
        ParameterHandleModeEnum parameterHandleMode = null;
        Boolean pretty = null;
        Class[] ignoreParamTypes = null;
        // Null when the importing class does not carry EnableParameterRecorder, which leaves every
        // value below null.
        Map<String, Object> attributeMap = annotationMetadata.getAnnotationAttributes(EnableParameterRecorder.class.getName());
        if (attributeMap != null) {
            // Unset attributes default to empty arrays, so they give empty sets rather than null;
            // duplicate prefixes collapse into one entry.
            includePrefixes = Arrays.stream((String[]) attributeMap.get("includePrefixes")).collect(Collectors.toSet());
            excludePrefixes = Arrays.stream((String[]) attributeMap.get("excludePrefixes")).collect(Collectors.toSet());
            parameterHandleMode = (ParameterHandleModeEnum) attributeMap.get("parameterHandleMode");
            pretty = (Boolean) attributeMap.get("pretty");
            ignoreParamTypes = (Class[]) attributeMap.get("ignoreParamTypes");
        }
        // Both prefix arguments are always added, even as null. Without the other three, Spring
        // resolves the two-argument constructor. That constructor turns the null sets into empty
        // ones and uses JSON mode, pretty output and no ignored types.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(ParameterRecorder.class);
        builder.addConstructorArgValue(includePrefixes);
        builder.addConstructorArgValue(excludePrefixes);
        // When attributes were read, all three later values are non-null, so the five-argument
        // constructor is chosen.
        if (parameterHandleMode != null) {
            builder.addConstructorArgValue(parameterHandleMode);
        }
        if (pretty != null) {
            builder.addConstructorArgValue(pretty);
        }
        if (ignoreParamTypes != null) {
            builder.addConstructorArgValue(ignoreParamTypes);
        }
        log.info("register spring-bean parameterRecorder with ConstructorArg includePrefixes -> {}, excludePrefixes -> {}, parameterHandleMode -> {}, pretty -> {}, ignoreParamTypes -> {}", includePrefixes, excludePrefixes, parameterHandleMode, pretty, ignoreParamTypes);
        registry.registerBeanDefinition("parameterRecorder", builder.getBeanDefinition());
    }
}
