package com.jalrotia.commonspring.annotation;

import com.jalrotia.commonspring.lock.DefaultRedisLockSupport;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <b>描述: </b> 使用默认实现的redis分布式锁支撑
 *
 * @see {@link DefaultRedisLockSupport}
 */
@Inherited
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({DefaultRedisLockSupport.SynchronizedAop.class})
public @interface EnableDefaultRedisLockAnnotation {
}
