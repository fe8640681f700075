/*
 * Wraps an intercepted call in a duplicate check supplied by an injected executor. The executor's
 * exec runs first and the target method runs after it. The executor's doFinally then runs even on
 * failure, receiving the error and both results. The executor also sets this interceptor's order.
 */
package com.jalrotia.commonspring.aop;

import com.jalrotia.commonspring.spi.AntiDuplicateExecutor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.core.Ordered;

/**
 * 防重aop切入
 *
 */
public class AntiDuplicationAdvice implements MethodInterceptor, Ordered {
    
    private final AntiDuplicateExecutor antiDuplicateExecutor;
    
    public AntiDuplicationAdvice(AntiDuplicateExecutor antiDuplicateExecutor) {
        this.antiDuplicateExecutor = antiDuplicateExecutor;
    }
    
    @Override
    public int getOrder() {
        return this.antiDuplicateExecutor.adviceOrder();
    }
    
    @Nullable
    @Override
    public Object invoke(@Nonnull MethodInvocation invocation) throws Throwable {
        Object execResult = null;
        Object targetPointResult = null;
        Throwable throwable = null;
        try {
            // If exec throws, the target never runs and doFinally receives that throwable with a
            // null exec result and a null target result.
            execResult = antiDuplicateExecutor.exec(invocation);
            targetPointResult = invocation.proceed();
        } catch (Throwable t) {
            throwable = t;
            // The failure is recorded before it is rethrown unchanged, so doFinally can tell
            // failure from success while callers still see the original error.
            throw throwable;
        } finally {
            antiDuplicateExecutor.doFinally(throwable, execResult, targetPointResult);
        }
        return targetPointResult;
    }
}
