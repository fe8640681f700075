package com.jalrotia.commonspring.lite.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 注解声明式锁: 同一把锁(key)同一时刻只有一个调用在执行被标注的方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Synchronized {

    /**
     * 锁的key; 包含'#'时按spel表达式解析, 为空时以方法本身为key
     */
    String spel() default "";

    /**
     * 锁的最长持有时间, 超时后自动释放
     */
    long during() default 30;

    /**
     * 持有时间单位
     */
    TimeUnit unit() default TimeUnit.SECONDS;
}
