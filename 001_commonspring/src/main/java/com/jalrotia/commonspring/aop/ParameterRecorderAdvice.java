/*
 * Around-aspect that logs a method's arguments before the call and its return value after it. It
 * applies to methods or classes annotated RecordParameters and to classes whose name ends in
 * Controller, unless the method carries IgnoreRecordParameters. Each call is filtered on a
 * "class#method" string, exclude prefixes first and then include prefixes. The settings come from
 * the method, then the class, then defaults. One text block is built per direction and logged
 * through a logger method chosen by reflection. init must run before any advised call because it
 * fills the shared level-to-method map.
 */
package com.jalrotia.commonspring.aop;

import com.alibaba.fastjson2.JSON;
import com.jalrotia.commonspring.lite.params.ParameterHandleModeEnum;
import com.jalrotia.commonspring.lite.params.ParameterSerializer;
import com.jalrotia.commonspring.lite.params.RecordParameters;
import com.jalrotia.commonspring.spi.RequestPathProvider;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * 记录方法的出入参
 *
 */
@Aspect
public class ParameterRecorderAdvice implements Ordered {

    public static final String BEAN_NAME = "parameterRecorderAdvice";

    /**
     * 顺序
     */
    public static int order = Integer.MIN_VALUE;

    /**
     * init reflects on this logger's runtime class, so the level methods are looked up on the
     * concrete logging implementation.
     */
    private static final Logger log = LoggerFactory.getLogger(ParameterRecorderAdvice.class);

    /**
     * 字符 'void'
     */
    private static final String VOID_STR = void.class.getName();

    /**
     * 字符 'Controller'
     */
    private static final String CONTROLLER_STR = "Controller";

    /**
     * {@code log.getClass()}
     */
    private static final Class<?> LOG_CLASS = log.getClass();

    /**
     * 缓存常如的数个 {@link Method}
     */
    private static final Map<String, Method> METHOD_MAP = new ConcurrentHashMap<>(8);

    /**
     * 有则自动注入该类，没则为null
     */
    @Autowired(required = false)
    private ParameterSerializer parameterSerializer;

    /**
     * 获取请求路径提供者
     */
    @Autowired(required = false)
    private RequestPathProvider requestPathProvider;

    /**
     * {@link ParameterNameDiscoverer}. 参数名探测器。 探测方法参数名
     */
    @Autowired(required = false)
    private ParameterNameDiscoverer parameterNameDiscoverer;

    /**
     * 执行方法前缀的包含集合
     */
    private final Set<String> includePrefixes;

    /**
     * 执行方法前缀的排除集合
     */
    private final Set<String> excludePrefixes;

    /**
     * 参数处理模式 {@link ParameterHandleModeEnum}
     */
    private final ParameterHandleModeEnum handleMode;

    /**
     * 美化占位符
     */
    private final String prettyPlaceholder;

    /**
     * 忽略的类型
     */
    private final Set<Class> ignoreParamTypesSet;

    /**
     * 构造方法
     * <p>：：默认使用 <b>JSON</b> 格式化</p>
     * <p>：：默认启用美化输出</p>
     * <p>：：默认无忽略打印的参数字类型</p>
     *
     * @param includePrefixes 执行方法前缀的包含集合
     * @param excludePrefixes 执行方法前缀的排除集合
     */
    public ParameterRecorderAdvice(Set<String> includePrefixes,
                                   Set<String> excludePrefixes) {
        // Delegates with JSON rendering, line-break separators and an empty ignore list. The array
        // must not be null, because the full constructor passes it to Arrays.asList.
        this(
                includePrefixes,
                excludePrefixes,
                ParameterHandleModeEnum.USE_JSON,
                true,
                new Class[0]);
    }


    /**
     * 构造方法
     *
     * @param includePrefixes    执行方法前缀的包含集合
     * @param excludePrefixes    执行方法前缀的排除集合
     * @param handleMode         参数处理模式 {@link ParameterHandleModeEnum}
     * @param pretty             是否美化输出
     * @param ignoreParamTypes   忽略的类型
     */
    public ParameterRecorderAdvice(Set<String> includePrefixes,
                                   Set<String> excludePrefixes,
                                   ParameterHandleModeEnum handleMode,
                                   boolean pretty,
                                   Class[] ignoreParamTypes) {
        // A null prefix set becomes empty. An empty exclude set skips nothing, and an empty
        // include set turns the include filter off.
        this.includePrefixes = includePrefixes == null ? new HashSet<>() : includePrefixes;
        this.excludePrefixes = excludePrefixes == null ? new HashSet<>() : excludePrefixes;
        this.handleMode = handleMode;
        // Separator placed between log segments. With pretty, each argument and the result get
        // their own line; otherwise everything stays on one line joined by spaces.
        this.prettyPlaceholder = pretty ? "\n" : " ";
        this.ignoreParamTypesSet = new HashSet<>();
        this.ignoreParamTypesSet.addAll(Arrays.asList(ignoreParamTypes));
    }

    /**
     * 初始化
     */
    @PostConstruct
    private void init() throws NoSuchMethodException {
        // The constant names serve twice: as METHOD_MAP keys and, lowercased, as the logger method
        // names debug, info and warn.
        final String debugStr = RecordParameters.LogLevel.DEBUG.name();
        final String infoStr = RecordParameters.LogLevel.INFO.name();
        final String warnStr = RecordParameters.LogLevel.WARN.name();
        // Looks up the public (String, Object) overloads. A missing method throws
        // NoSuchMethodException and stops the bean from initializing.
        final Method debugMethod = LOG_CLASS.getMethod(debugStr.toLowerCase(), String.class, Object.class);
        final Method infoMethod = LOG_CLASS.getMethod(infoStr.toLowerCase(), String.class, Object.class);
        final Method warnMethod = LOG_CLASS.getMethod(warnStr.toLowerCase(), String.class, Object.class);
        // METHOD_MAP is static and shared by every instance, and only these three levels are
        // registered. A level given to log must therefore be one of them; a repeated init just
        // overwrites the same entries.
        METHOD_MAP.put(debugStr, debugMethod);
        METHOD_MAP.put(infoStr, infoMethod);
        METHOD_MAP.put(warnStr, warnMethod);
        // The fallback reads parameter names stored in class files. When names are absent it
        // returns null, and preHandle then uses placeholder names.
        if (parameterNameDiscoverer == null) {
            log.info("Set StandardReflectionParameterNameDiscoverer as parameterNameDiscoverer.");
            parameterNameDiscoverer = new StandardReflectionParameterNameDiscoverer();
        }
        // Fails at startup instead of at the first rendering, where doPretty would call the
        // serializer.
        if (handleMode == ParameterHandleModeEnum.CUSTOM_SERIALIZER) {
            Objects.requireNonNull(
                    parameterSerializer,
                    "parameterSerializer should not be null while parameterHandleMode is set to 'CUSTOM_SERIALIZER'."
            );
        }

    }

    /**
     * 切入点
     */
    @Pointcut(
            "(@within(com.jalrotia.commonspring.lite.params.RecordParameters)" +
            " || @annotation(com.jalrotia.commonspring.lite.params.RecordParameters)" +
            " || execution(* *..*Controller.*(..)))" +
            // excluded
            " && !@annotation(com.jalrotia.commonspring.lite.params.IgnoreRecordParameters)"
    )
    public void executeAdvice() {

    }

    /**
     * Returns the target's own result untouched. If proceed throws, the exception passes through
     * and no output log is written.
     */
    @Around("executeAdvice()")
    public Object aroundAdvice(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        // The name of the target object's runtime class drives the prefix tests and the Controller
        // suffix tests below.
        Object targetObj = thisJoinPoint.getTarget();
        Class<?> targetClazz = targetObj.getClass();
        String clazzName = targetClazz.getName();
        final MethodSignature methodSignature = (MethodSignature) thisJoinPoint.getSignature();
        final Method targetMethod = methodSignature.getMethod();
        // Method.toString adds modifiers, return type and the declaring class. For example,
        // "com.x.FooController#public java.lang.String com.x.FooController.get(int)" means
        // prefixes effectively match on the class name.
        final String methodReference = clazzName + "#" + targetMethod;

        // 满足排除集合
        final boolean anyMatchExclude = excludePrefixes.stream().anyMatch(methodReference::startsWith);
        // Exclusion is checked first, so it wins over inclusion.
        if (anyMatchExclude) {
            log.debug("anyMatchExclude is true, skip ParameterRecorderAdvice. methodReference is -> {}", methodReference);
            return thisJoinPoint.proceed();
        }

        // 包含集合不为空则进行判断
        if (!CollectionUtils.isEmpty(includePrefixes)) {
            // 不满足包含集合
            final boolean anyMatchInclude = includePrefixes.stream().anyMatch(methodReference::startsWith);
            if (!anyMatchInclude) {
                log.debug("anyMatchInclude is false, skip ParameterRecorderAdvice. methodReference is -> {}", methodReference);
                return thisJoinPoint.proceed();
            }
        }


        RecordParameters annotation;
        {
            // 方法上
            annotation = targetMethod.getAnnotation(RecordParameters.class);
            // Method-level settings take priority over class-level ones.
            if (annotation == null) {
                // 类上
                annotation = targetClazz.getAnnotation(RecordParameters.class);
                // controller特殊处理
                if (annotation == null && clazzName.endsWith(CONTROLLER_STR)) {
                    annotation = (RecordParameters) AnnotationUtils.getDefaultValue(RecordParameters.class);
                }
            }
        }

        boolean shouldRecordInputParams;
        boolean shouldRecordOutputParams;
        RecordParameters.LogLevel logLevel;
        boolean isControllerMethod;
        if (annotation != null) {
            // INPUT logs only the arguments, OUTPUT only the result, and INPUT_OUTPUT both. A
            // strategy outside these three logs nothing, but proceed still runs.
            shouldRecordInputParams = annotation.strategy() == RecordParameters.Strategy.INPUT ||
                    annotation.strategy() == RecordParameters.Strategy.INPUT_OUTPUT;
            shouldRecordOutputParams = annotation.strategy() == RecordParameters.Strategy.OUTPUT ||
                    annotation.strategy() == RecordParameters.Strategy.INPUT_OUTPUT;
            logLevel = annotation.logLevel();
            // The request path is added only when the class name ends with Controller.
            isControllerMethod = clazzName.endsWith(CONTROLLER_STR);
        } else {
            // When no settings were resolved, both directions are logged at INFO and the request
            // path is included.
            shouldRecordOutputParams = shouldRecordInputParams = true;
            logLevel = RecordParameters.LogLevel.INFO;
            isControllerMethod = true;
        }

        // Uses the bare method name, unlike methodReference, so overloads share the same label.
        final String classMethodInfo = "Class#Method -> " + clazzName + "#" + targetMethod.getName();
        // 记录入参数
        if (shouldRecordInputParams) {
            preHandle(thisJoinPoint, logLevel, targetMethod, classMethodInfo, isControllerMethod);
        }
        final Object obj = thisJoinPoint.proceed();
        // 记录返回结果参数
        if (shouldRecordOutputParams) {
            postHandle(logLevel, targetMethod, obj, classMethodInfo, isControllerMethod);
        }
        // 返回真实的 原始方法返回结果
        return obj;
    }

    @Override
    public int getOrder() {
        return order;
    }

    /**
     * Builds a header, an optional request path, the class#method label, then one "name => value"
     * entry per argument.
     */
    private void preHandle(ProceedingJoinPoint pjp, RecordParameters.LogLevel logLevel, Method targetMethod, String classMethodInfo, boolean isControllerMethod) {
        final StringBuilder sb = new StringBuilder(64);
        sb.append(prettyPlaceholder)
                .append("[the way in]");
        if (isControllerMethod) {
            sb.append(" request-path[")
                    .append(getRequestPath(targetMethod))
                    .append("] ");
        }
        sb.append(classMethodInfo);

        final Object[] parameterValues = pjp.getArgs();
        if (parameterValues != null && parameterValues.length > 0) {
            String[] parameterNames = parameterNameDiscoverer.getParameterNames(targetMethod);

            // 无法探测到参数名时使用占位名
            if (parameterNames == null) {
                log.warn("Cannot determine parameter names. curr method -> {}", targetMethod.toGenericString());
                // The placeholders match the argument count. For example, two arguments give
                // UnknownParamName0 and UnknownParamName1.
                parameterNames = new String[parameterValues.length];
                for (int i = 0; i < parameterNames.length; i++) {
                    parameterNames[i] = "UnknownParamName" + i;
                }
            }

            sb.append(", with parameters ");
            int iterationTimes = parameterValues.length;
            // Indexes the names by argument position, so the discovered names array must be at
            // least as long as the arguments.
            for (int i = 0; i < iterationTimes; i++) {
                Object parameterValue = parameterValues[i];
                String prettyStr = routeIgnoreOrPretty(parameterValue);
                sb.append(prettyPlaceholder)
                        .append("\t").append(parameterNames[i]).append(" => ")
                        .append(prettyStr);
                // A trailing separator follows only the last argument, so a pretty block ends on a
                // newline.
                if (i == (iterationTimes - 1)) {
                    sb.append(prettyPlaceholder);
                }
            }
        } else {
            sb.append(", without any parameters");
        }
        // The whole block goes out in one log call at the chosen level.
        log(logLevel, sb.toString());
    }

    /**
     * The declared return type is always printed, for example "return type -> class
     * java.lang.String". The result itself is printed only for non-void methods.
     */
    private void postHandle(RecordParameters.LogLevel logLevel, Method targetMethod, Object obj, String classMethodInfo, boolean isControllerMethod) {
        final StringBuilder sb = new StringBuilder(64);
        sb.append(prettyPlaceholder)
                .append("[the way out]");
        if (isControllerMethod) {
            sb.append(" request-path[")
                    .append(getRequestPath(targetMethod))
                    .append("] ");
        }
        sb.append(classMethodInfo);
        Class<?> returnClass = targetMethod.getReturnType();
        sb.append(prettyPlaceholder)
                .append("\treturn type -> ")
                .append(targetMethod.getReturnType());
        // Compares names, so only primitive void skips the result line. A java.lang.Void return
        // type is still rendered.
        if (!VOID_STR.equals(returnClass.getName())) {
            String prettyStr = routeIgnoreOrPretty(obj);
            sb.append(prettyPlaceholder).append("\treturn result -> ").append(prettyStr);
        }
        sb.append(prettyPlaceholder);
        log(logLevel, sb.toString());
    }

    private void log(RecordParameters.LogLevel logLevel, Object markerValue) {
        try {
            // Always passes a "{}" pattern, so the built text is inserted as an argument and not
            // scanned for placeholders.
            METHOD_MAP.get(logLevel.name()).invoke(log, "{}", markerValue);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection errors are rethrown unchecked, so a logging failure reaches the caller of
            // the advised method.
            throw new RuntimeException("RecordParametersAdvice$AopSupport#log occur error!", e);
        }
    }

    /**
     * 命中忽略类型时返回提示，否则进行美化处理
     *
     * @param obj the obj
     * @return the string
     */
    private String routeIgnoreOrPretty(Object obj) {
        String prettyStr;
        if (obj != null) {
            // 命中忽略类型时，返回友好提示
            Class hitIgnoreTypeClass = ignoreParamTypesSet.stream()
                    .filter(x -> ClassUtils.isAssignable(x, obj.getClass()))
                    .findFirst()
                    .orElse(null);
            if (hitIgnoreTypeClass != null) {
                prettyStr = "<hit ignore type '" + hitIgnoreTypeClass.getName() + "'>";
            } else {
                prettyStr = doPretty(obj);
            }
        } else {
            // A null value skips the ignore check and goes straight to rendering.
            prettyStr = doPretty(obj);
        }
        return prettyStr;
    }

    /**
     * 对对象进行 ToString 处理.
     *
     * @param obj the obj
     * @return the string
     */
    String doPretty(Object obj) {
        String str;
        switch (handleMode) {
            case USE_JSON:
                try {
                    str = JSON.toJSONString(obj);
                } catch (Throwable e) {
                    // Any Throwable from fastjson2 falls back to String.valueOf, so a JSON failure
                    // does not fail the advised call.
                    log.warn("JSON.toJSONString(obj) occur exception, e.getMessage() -> {}", e.getMessage());
                    str = String.valueOf(obj);
                }
                break;
            case USE_TO_STRING:
                str = String.valueOf(obj);
                break;
            case CUSTOM_SERIALIZER:
                // Relies on init having checked that a serializer was injected for this mode.
                str = parameterSerializer.doSerializer(obj);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return str;
    }

    /**
     * 获取真实的请求路径
     *
     * @param method 请求处理器
     *
     * @return 返回值.
     */
    String getRequestPath(Method method) {
        try {
            // Returns an empty string when no provider bean exists or the provider throws. A
            // lookup problem therefore only gives a warning and "request-path[]".
            return requestPathProvider == null ? "" : requestPathProvider.requestPath(method);
        } catch (Exception e) {
            log.warn("requestPathProvider.requestPath() occur exception, e -> {}", e.getMessage());
            return "";
        }
    }
}
