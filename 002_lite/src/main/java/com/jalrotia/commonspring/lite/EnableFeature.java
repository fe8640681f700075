package com.jalrotia.commonspring.lite;

import com.jalrotia.commonspring.lite.params.ParameterRecorder;
import com.jalrotia.commonspring.lite.register.FeatureRegistrarFace;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 通过此注解来启用各种常用"功能"
 * <p>
 *    功能如下：
 *    1）{@link ParameterRecorder ParameterRecorder}：入参出参记录
 *    2）幂等校验
 *    3）注解声明式锁
 *    4）扩展注入机制
 * </p>
 */
@Inherited
@Documented
@Import(FeatureRegistrarFace.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableFeature {
    
    /**
     * 入参出参记录配置, 不需要时请保持默认值（或者剔除掉）
     * @return ParameterRecorder 配置
     */
    ParameterRecorder[] enableParameterRecorder() default {};
    
    /**
     * 幂等校验, 请根据实际情况决定是否开启
     * @return 是否启用幂等校验
     */
    boolean enableAntiDuplicate() default false;
    
    /**
     * 注解声明式锁
     * @return 是否启用
     */
    boolean enableLockAnno() default false;
    
    /**
     * 是否启用扩展注入机制
     * @return boolean
     */
    boolean enableExtAutowiredInjector() default false;
}
