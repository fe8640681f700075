/*
 * Spring advisor that attaches the anti-duplication interceptor to every method carrying
 * AntiDuplication. The match is found through AnnotationUtils, so meta-annotations count as well.
 * It is a static match: it is decided per method and class, without looking at call arguments.
 */
package com.jalrotia.commonspring.aop;

import com.jalrotia.commonspring.lite.antidupli.AntiDuplication;
import com.jalrotia.commonspring.spi.AntiDuplicateExecutor;

import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.NonNull;

/**
 * 防重复Aspect
 *
 */
public class AntiDuplicationPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {
    
    public static final String BEAN_NAME = "antiDuplicationPointcutAdvisor";
    
    /**
     * @param antiDuplicateExecutor 防重复实施器
     */
    public AntiDuplicationPointcutAdvisor(@NonNull AntiDuplicateExecutor antiDuplicateExecutor) {
        final AntiDuplicationAdvice advice = new AntiDuplicationAdvice(antiDuplicateExecutor);
        setAdvice(advice);
        // Copies the interceptor's order onto the advisor, because Spring ranks advisors by the
        // advisor's own order and not by the advice's.
        setOrder(advice.getOrder());
    }
    
    @Override
    public boolean matches(@NonNull Method method, @NonNull Class<?> targetClass) {
        AntiDuplication annotation = AnnotationUtils.getAnnotation(method, AntiDuplication.class);
        return annotation != null;
    }
}
