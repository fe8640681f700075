package com.jalrotia.commonspring.spi;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * 防重执行器
 * 
 *
 */
public interface AntiDuplicateExecutor<R> {

    /**
     * 执行顺序(数字越小，越先执行)
     *  <br>
     *      -> 取值参考: {@link com.jalrotia.commonspring.aop.ParameterRecorderAdvice#order}
     *
     * @return 执行顺序
     */
    int adviceOrder();

    /**
     * 执行
     *
     * @param invocation 方法调用器
     */
    R exec(@NonNull MethodInvocation invocation);


    /**
     * 可选
     *
     * 在方法执行完毕之后执行，无论方法执行成功与否都会执行。
     *
     * @param throwable 目标方法执行时抛出的异常。若目标方法未抛出异常，则此参数为null
     * @param execResult {@link #exec(MethodInvocation)}的执行结果
     * @param targetPointResult 目标方法的执行结果
     *
     */
    default void doFinally(@Nullable Throwable throwable, @Nullable R execResult, @Nullable Object targetPointResult) {
        // nothing to do
    }
}
