package com.jalrotia.commonspring.lite.antidupli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 幂等校验防重复请求
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AntiDuplication {
    
    /**
     * 指定判断条件spel表达式
     */
    String spel() default "";
    
    /**
     * 作用时间
     */
    long during() default 3;
    
    /**
     * 作用时间单位.
     * <p>
     * 此项不是必须配置的
     */
    TimeUnit unit() default TimeUnit.SECONDS;
    
    /**
     * 重复请求提示信息
     * <p>
     * 此项不是必须配置的
     */
    String message() default "";
}
