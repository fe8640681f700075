package com.jalrotia.commonspring.lite.params;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 出参、入参记录
 * <p>使用此注解来声明在执行方法前需要打印哪些出参、入参
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterRecorder {
    /**
     * 需要处理的包的前缀
     * <p>
     *     仅处理与配置的前缀一致的包下的参数
     *     优先级：excludePrefixes > includePrefixes
     * </p>
     * 用于实现按包url细粒度控制。
     * <p>
     *   如果两个方法RequestMapping路径为/order/shop1、/order/shop2, 需要让方法1打印出参入参，
     *   而忽略方法2，则可以通过{@code includePrefixes = {"com.jalrotia.biz1", "com.jalrotia.biz2.order.shop1"}， excludePrefixes = {"com.jalrotia.biz2.order.shop2"}}这种方式实现。
     *   包路径前缀可以进一步缩短、甚至配置成{@code com.jalrotia.biz2.order}，但是不能配置成{@code com.jalrotia}。
     * </p>
     * <p>
     *   {@link ParameterRecorder#includePrefixes()}不能配置为{@code com.xxx.xxx}。<br></>
     *   不能配置内容和excludePrefixes完全一致，也不能excludePrefixes的父包，
     *   举例{@code includePrefixes = {"com.xxx.xxx.xxx.xxx"} 时 excludePrefixes就不能是{"com.xxx.xxx.xxx.xxx"}, "com.xxx.xxx.xxx.xxx"的父包, 比如{"com.xxx.xxx.xxx", "com.xxx.xxx", "com.xxx"};}}。
     * </p>
     *
     */
    String[] includePrefixes() default {};
    
    /**
     * 被忽略的包的前缀
     * <p>
     *     遇到与配置的前缀一致的包，则不处理
     *     优先级：excludePrefixes > includePrefixes
     * </p>
     * <p>
     *   如果两个方法RequestMapping路径为/order/shop1、/order/shop2, 需要让方法1打印出参入参，
     *   而忽略方法2，则可以通过{@code includePrefixes = {"com.jalrotia.biz1", "com.jalrotia.biz2.order.shop1"}， excludePrefixes = {"com.jalrotia.biz2.order.shop2"}}这种方式实现。
     *   包路径前缀可以进一步缩短、甚至配置成{@code com.jalrotia.biz2.order}，但是不能配置成{@code com.jalrotia}
     * </p>
     * <p>
     *   {@link ParameterRecorder#excludePrefixes()}不能配置为{@code com.xxx.xxx}。<br></>
     *   不能配置内容和excludePrefixes完全一致，也不能excludePrefixes的父包，
     *   举例{@code excludePrefixes = {"com.xxx.xxx.xxx.xxx"} 时 excludePrefixes就不能是{"com.xxx.xxx.xxx.xxx"}, "com.xxx.xxx.xxx.xxx"的父包, 比如{"com.xxx.xxx.xxx", "com.xxx.xxx", "com.xxx"};}}。
     * </p>
     *
     */
    String[] excludePrefixes() default {};
    
    /**
     * 参数处理方式, 默认使用jackson将参数序列化为json字符串再进行参数出参、入参记录打印
     */
    ParameterHandleModeEnum parameterHandleMode() default ParameterHandleModeEnum.USE_JSON;
    
    /**
     * 使用jackson将参数序列化为json字符串时, 是否美化json
     */
    boolean pretty() default true;
    
    /**
     * 指定忽略打印的参数类型(这种类型的参数及其成员将被忽略打印出入参)
     */
    Class[] ignoreParamTypes() default {};
}
