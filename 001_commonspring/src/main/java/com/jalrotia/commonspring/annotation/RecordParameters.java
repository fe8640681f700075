package com.jalrotia.commonspring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识需要实现对方法的参数以及返回值进行日志打印功能
 * <p><br><b>功能: </b> 1、@RecordParameters
 * <p><br><b>功能: </b> 2、@IgnoreRecordParameters
 * <p>
 *
 *
 * @see IgnoreRecordParameters
 *
 * @see LogLevel
 * @see Strategy
 *
 * @see com.jalrotia.commonspring.aop.ParameterRecorder
 * @see EnableParameterRecorder
 * @see com.jalrotia.commonspring.aop.ParameterRecorderRegistrar
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RecordParameters {
    
    /**
     * 日志记录时的日志级别
     *
     */
    LogLevel logLevel() default LogLevel.INFO;
    
    /**
     * 参数记录策略
     *
     */
    Strategy strategy() default Strategy.INPUT_OUTPUT;
    
    // Constant names must match logger method names once lowercased (debug, info, warn), because
    // ParameterRecorder looks those methods up reflectively by name().
    enum LogLevel {
        DEBUG,
        INFO,
        WARN;
    }
    
    // INPUT_OUTPUT turns on both the before-call and the after-call log. The other two constants
    // each turn on only one.
    enum Strategy {
        /**
         * 只记录参数
         */
        INPUT,
        
        /**
         * 只记录返回值
         */
        OUTPUT,
        
        /**
         * 即记录输入又记录输出
         */
        INPUT_OUTPUT;
    }
}
