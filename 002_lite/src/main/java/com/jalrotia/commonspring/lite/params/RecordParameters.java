/*
 * Defines a runtime annotation for types and methods that carries a log level and a strategy
 * saying whether inputs, outputs or both are recorded, defaulting to INFO and INPUT_OUTPUT.
 */
package com.jalrotia.commonspring.lite.params;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用本注解记录方法入参、出参，与{@link ParameterRecorder}区别在于本注解生效遵循用户优先，而{@link ParameterRecorder}生效遵循类注解优先
 * <p>
 *   本注解可以放在类上可放在单独的方法上，当两个区域都有使用本注解时, 以方法上的注解属性为准
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RecordParameters {
    
    
    enum LogLevel{
        DEBUG, INFO, WARN
    }
    
    // INPUT_OUTPUT is what strategy() returns by default; the comma after it is legal Java and
    // adds no constant.
    enum Strategy{
        INPUT, OUTPUT, INPUT_OUTPUT, 
    }
    
    /**
     * log记录级别
     */
    LogLevel logLevel() default LogLevel.INFO;
    
    /**
     * log记录策略
     */
    Strategy strategy() default Strategy.INPUT_OUTPUT;
}
