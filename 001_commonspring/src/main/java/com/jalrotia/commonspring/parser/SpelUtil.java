/*
 * Evaluates a SpEL expression in the context of one method call, with each argument exposed as a
 * variable named after its parameter, using one shared parser and one shared name discoverer.
 */
package com.jalrotia.commonspring.parser;

import java.lang.reflect.Method;

import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * spel表达式解析工具
 */
public final class SpelUtil {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private static final ParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    private SpelUtil() {
    }

    /**
     * 以方法调用为上下文解析spel表达式: 每个实参以其形参名为变量名(如 {@code #orderId})
     *
     * @param method    被调用的方法
     * @param arguments 实参
     * @param clazz     结果类型
     * @param spel      spel表达式
     * @return 解析结果
     */
    public static <T> T parseSpel(Method method, Object[] arguments, Class<T> clazz, String spel) {
        // The root object is null, so expressions reach the call only through variables;
        // MethodBasedEvaluationContext also registers #a0 and #p0 style names, which work when
        // real parameter names can't be discovered.
        MethodBasedEvaluationContext context =
                new MethodBasedEvaluationContext(null, method, arguments, PARAMETER_NAME_DISCOVERER);
        // The expression is parsed anew on every call; the result is converted to clazz, so
        // Object.class hands back the raw value.
        return PARSER.parseExpression(spel).getValue(context, clazz);
    }
}
