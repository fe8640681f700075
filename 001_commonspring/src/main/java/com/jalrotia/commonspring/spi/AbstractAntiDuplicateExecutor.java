/*
 * Resolves the anti-duplication settings of an intercepted method, whether @AntiDuplication sits
 * on the method directly or is carried by a composed annotation, and hands concrete values to a
 * subclass. exec merges the attributes, evaluates the key expression against the call's arguments,
 * converts the window to seconds and returns whatever doExec returns.
 */
package com.jalrotia.commonspring.spi;

import com.jalrotia.commonspring.aop.ParameterRecorderAdvice;
import com.jalrotia.commonspring.lite.antidupli.AntiDuplication;
import com.jalrotia.commonspring.parser.SpelUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * 此抽象类给与了一定的默认实现：主要是订定了一个融合逻辑(使得<code>@AntiDuplication</code>及被它标注的注解可以一起起作用)
 * 
 */
public abstract class AbstractAntiDuplicateExecutor implements AntiDuplicateExecutor<String> {
    
    @Override
    public int adviceOrder() {
        // A smaller number runs earlier, so this advice runs right after ParameterRecorderAdvice.
        return ParameterRecorderAdvice.order + 1;
    }
    
    @Override
    public String exec(@NonNull MethodInvocation invocation) {
        Method method = invocation.getMethod();
        Objects.requireNonNull(method, "method should not be null.");
        Object[] arguments = invocation.getArguments();
        Objects.requireNonNull(arguments, "arguments should not be null.");
        Annotation[] annotations = method.getAnnotations();
        
        // Spring finds @AntiDuplication directly or as a meta-annotation, and it supplies only the
        // fallback attributes merged below.
        AntiDuplication antiDuplication = AnnotationUtils.getAnnotation(method, AntiDuplication.class);
        Objects.requireNonNull(antiDuplication, "antiDuplication should not be null.");
        // 取出方法上第一个为@AntiDuplication或被@AntiDuplication标注的注解
        Annotation actualAntiDuplication = Arrays.stream(annotations).filter(annotation -> {
            if (annotation.annotationType() == AntiDuplication.class) {
                return true;
            }
            // An annotation counts if its own type carries @AntiDuplication, and the first match
            // in getAnnotations() order is used.
            return annotation.annotationType().isAnnotationPresent(AntiDuplication.class);
        }).findFirst().orElseThrow(() -> new IllegalStateException("Obtain actualAntiDuplication fail."));
        // 合并actualAntiDuplication和antiDuplication中的属性(actualAntiDuplication中的优先)
        Map<String, Object> antiDuplicationAttributes = AnnotationUtils.getAnnotationAttributes(actualAntiDuplication);
        if (actualAntiDuplication != antiDuplication) {
            Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(antiDuplication);
            // putIfAbsent keeps the composed annotation's own values, so a composed annotation
            // that declares only spel takes during, unit and message from its @AntiDuplication.
            annotationAttributes.forEach(antiDuplicationAttributes::putIfAbsent);
        }
        String spel = (String) antiDuplicationAttributes.get("spel");
        // These casts need the attributes declared as String, long, TimeUnit and String, and any
        // other declared type throws ClassCastException here.
        long during = (long) antiDuplicationAttributes.get("during");
        TimeUnit unit = (TimeUnit) antiDuplicationAttributes.get("unit");
        String message = (String) antiDuplicationAttributes.get("message");
        
        String spelVal;
        // Only text containing '#' is evaluated, e.g. "#order.id" is resolved against the
        // arguments, while "submit", blank text or null pass through unchanged.
        if (StringUtils.isNotBlank(spel) && spel.contains("#")) {
            Object spelValObj = SpelUtil.parseSpel(method, arguments, Object.class, spel);
            spelVal = spelValObj == null ? null : spelValObj.toString();
        } else {
            spelVal = spel;
        }
        // toSeconds truncates, so 1500 milliseconds gives 1 and anything under a second gives 0.
        long duringSeconds = unit.toSeconds(during);
        return doExec(spelVal, duringSeconds, message);
    }
    
    @Override
    public void doFinally(Throwable throwable, String execResult, Object targetPointResult) {
        // nothing to do
    }
    
    /**
     * 真正执行防重逻辑，以给定的明确防重要素(而不是类似spel表达式这样的)为入参
     */
    public abstract String doExec(@Nullable String spelVal, long duringSeconds, @NonNull String message);
}
