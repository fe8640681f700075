package com.jalrotia.commonspring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识需要忽略实现{@link RecordParameters @RecordParameters}功能的方法
 *
 * @see RecordParameters
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface IgnoreRecordParameters {
}
