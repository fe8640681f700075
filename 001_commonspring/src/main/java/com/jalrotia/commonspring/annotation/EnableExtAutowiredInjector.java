package com.jalrotia.commonspring.annotation;

import com.jalrotia.commonspring.injector.ExtAutowiredInjector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <b>描述: </b> 扩展自动注入组件支撑
 *
 * @see ExtAutowiredInjector
 */
@Inherited
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({ExtAutowiredInjector.ExtAutowiredInjectorProcessor.class})
public @interface EnableExtAutowiredInjector {
}
