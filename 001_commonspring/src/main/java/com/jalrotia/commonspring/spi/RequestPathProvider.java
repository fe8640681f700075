package com.jalrotia.commonspring.spi;

import java.lang.reflect.Method;

/**
 * 请求路径提供者
 *
 */
public interface RequestPathProvider {

    /**
     * 获取某个方法对应的请求(注解中的)路径
     * 
     * <p>实现要求 - 需尽可能返回满足spring mvc规定格式的请求路径：</p>
     * <pre>
     *     -> 必须以 “/” 开头
     *     -> 不得以 “/” 收尾
     *     -> 尽可能展示为可读的路径 - 不要将像{@link org.springframework.web.bind.annotation.RequestMapping#name() @RequestMapping#name()}这样的信息也返回
     *
     *     (例如：“/endpoint/path” 将是一个正确例子)
     * </pre>
     * 
     * @param method 业务方法
     * @return 此方法对应的请求(注解中的)路径
     */
    String requestPath(Method method);
}
