package com.jalrotia.commonspring.annotation;

import com.jalrotia.commonspring.aop.ParameterRecorderRegistrar;
import com.jalrotia.commonspring.enums.ParameterHandleModeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <b>描述: </b> 参数记录器支撑
 *
 * @see com.jalrotia.commonspring.aop.ParameterRecorder
 */
@Inherited
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import({ParameterRecorderRegistrar.class})
public @interface EnableParameterRecorder {
    
    /**
     * 设置需要产生作用(生效)的前缀(一般包括了自己项目的base包名)
     *
     * @return String[]
     */
    String[] includePrefixes() default {};
    
    /**
     * 设置需要排除的前缀(一般包括了无须记录到日志的包前缀)
     *
     * @return String[]
     */
    String[] excludePrefixes() default {};
    
    /**
     * 参数值打印美化处理
     *
     * <li> USE_TO_SRING -> String.valueOf(obj) =》 e.g. User(id=13334, name=tom, age=null, createTime=Thu Aug 29 17:28:49 CST 2024, arriveTime=Sun Sep 01 17:28:49 CST 2024, offsetOne=null, offsetTwo=null, offsetThr=null)
     * <li> USE_JSON -> JSON.toJSONString(obj) =》 e.g. {"age":18,"arriveTime":"2024-09-02","createTime":"2024-08-27T10:50:01","id":12345,"name":"Jack"}
     *
     * @return ParameterHandleModeEnum
     */
    ParameterHandleModeEnum parameterHandleMode() default ParameterHandleModeEnum.USE_JSON;
    
    /**
     * 日志是否进行美化分行,开启后每个参数单独占一行.
     * <p>
     * e.g.
     * <pre>
     * com.jalrotia.commonspring.aop.ParameterRecorder - [the way in]Class#Method -> com.jalrotia.commonspring.web.TestController2#testParamRecorder2, with parameters
     *      objParam => User(id=1, name=tom, age=18, createTime=Sat Aug 31 16:10:38 CST 2024, arriveTime=Tue Sep 03 16:10:38 CST 2024, offsetOne=2024-09-01T16:10:38, offsetTwo=2024-09-04T16:10:38, offsetThr=2024-09-06)
     *      objParam2 => User(id=2, name=lily, age=18, createTime=Sat Aug 31 16:10:38 CST 2024, arriveTime=Tue Sep 03 16:10:38 CST 2024, offsetOne=2024-09-01T16:10:38, offsetTwo=2024-09-04T16:10:38, offsetThr=2024-09-06)
     * com.jalrotia.commonspring.aop.ParameterRecorder - [the way out]Class#Method -> com.jalrotia.commonspring.web.TestController2#testParamRecorder2
     *      return type -> class com.jalrotia.commonspring.web.ResultEntity
     *      return result -> ResultEntity(code=200, message=调用成功, data=null)
     * </pre>
     * <p>
     *
     */
    boolean pretty() default true;
    
    /**
     * 参数类型忽略（这里类型的对象作为参数时不打印相关值）, 例如:
     * <pre>
     *      // 如果不想打印HttpServletRequest对象
     *      ignoreParamTypes = {HttpServletRequest.class}
     * </pre>
     *
     * @return Class[]
     */
    Class[] ignoreParamTypes() default {};
}
