/*
 * Wraps each matched method call in around-advice that logs its arguments before the call and its
 * return value after, at a level taken from a RecordParameters annotation. A call is first
 * filtered by the exclude prefixes and then by the include prefixes. The annotation is looked up
 * on the method, then on the target class. When none resolves, both sides are recorded at INFO and
 * the call is treated as a controller method. Log lines are built by preHandle and postHandle,
 * with values rendered by routeIgnoreOrPretty and doPretty, and written through logger methods
 * that init caches in a static map, so init must run before any advice fires.
 */
package com.jalrotia.commonspring.aop;

import com.alibaba.fastjson.JSON;
import com.jalrotia.commonspring.annotation.RecordParameters;
import com.jalrotia.commonspring.enums.ParameterHandleModeEnum;
import com.jalrotia.commonspring.spi.RequestPathProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * 参数记录器实现
 * <p>
 *
 *
 * @see EnableParameterRecorder
 * @see ParameterRecorderRegistrar
 */
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ParameterRecorder {
    
    private static final Logger log = LoggerFactory.getLogger(ParameterRecorder.class);
    
    /**
     * Reads parameter names from the class file's local variable table, so it yields null when
     * that debug information is absent.
     */
    private static final LocalVariableTableParameterNameDiscoverer PARAMETER_NAME_DISCOVER =
            new LocalVariableTableParameterNameDiscoverer();
    
    /**
     * Holds "void", compared with the return type's name so void methods log no result.
     */
    private static final String VOID_STR = void.class.getName();
    
    private static final String CONTROLLER_STR = "Controller";
    
    /**
     * Runtime class of the SLF4J logger, which init searches by reflection for its debug, info and
     * warn methods.
     */
    private static final Class<?> LOG_CLASS = log.getClass();
    
    /**
     * Maps a LogLevel name to the logger method taking a format string and one argument; it is
     * static, so every instance shares it and refills it in init.
     */
    private static final Map<String, Method> METHOD_MAP = new ConcurrentHashMap<>(8);
    
    /**
     * Optional; when no provider bean exists, request paths are logged as empty.
     */
    @Autowired(required = false)
    private RequestPathProvider requestPathProvider;
    
    /**
     * 需要记录的方法前缀
     */
    private final Set<String> includePrefixes;
    
    /**
     * 无须记录的方法前缀
     */
    private final Set<String> excludePrefixes;
    
    private final ParameterHandleModeEnum handleMode;
    
    /**
     * Newline when pretty output is on, otherwise one space; it separates each parameter, return
     * type and result in a log line.
     */
    private final String prettyPlaceholder;
    
    /**
     * Argument or result values whose class is assignable to any of these types are replaced by a
     * placeholder instead of being rendered.
     */
    private final Set<Class> ignoreParamTypesSet;
    
    public ParameterRecorder(Set<String> includePrefixes, Set<String> excludePrefixes) {
        this(includePrefixes, excludePrefixes, ParameterHandleModeEnum.USE_JSON, true, new Class[0]);
    }
    
    /**
     * Null prefix sets become empty sets, but ignoreParamTypes must be non-null because it goes
     * straight to Arrays.asList.
     */
    public ParameterRecorder(Set<String> includePrefixes, Set<String> excludePrefixes, ParameterHandleModeEnum handleMode, boolean pretty, Class[] ignoreParamTypes) {
        this.includePrefixes = includePrefixes == null ? new HashSet<>() : includePrefixes;
        this.excludePrefixes = excludePrefixes == null ? new HashSet<>() : excludePrefixes;
        this.handleMode = handleMode;
        this.prettyPlaceholder = pretty ? "\n" : " ";
        this.ignoreParamTypesSet = new HashSet<>();
        this.ignoreParamTypesSet.addAll(Arrays.asList(ignoreParamTypes));
    }
    
    /**
     * Resolves debug, info and warn taking (String, Object) on the logger class and stores them
     * under the LogLevel names; a NoSuchMethodException here fails bean creation.
     */
    @PostConstruct
    private void init() throws NoSuchMethodException {
        String debugStr = RecordParameters.LogLevel.DEBUG.name();
        String infoStr = RecordParameters.LogLevel.INFO.name();
        String warnStr = RecordParameters.LogLevel.WARN.name();
        final Method debugMethod = LOG_CLASS.getMethod(debugStr.toLowerCase(), String.class, Object.class);
        final Method infoMethod = LOG_CLASS.getMethod(infoStr.toLowerCase(), String.class, Object.class);
        final Method warnMethod = LOG_CLASS.getMethod(warnStr.toLowerCase(), String.class, Object.class);
        METHOD_MAP.put(debugStr, debugMethod);
        METHOD_MAP.put(infoStr, infoMethod);
        METHOD_MAP.put(warnStr, warnMethod);
    }
    
    /**
     * 只对以下几类方法放生作用：
     * <pre>
     *     1、使用了{@link RecordParameters @RecordParameters} 且 没有使用 {@link IgnoreRecordParameters @IgnoreRecordParameters} 的类或方法
     *     2、类名以{@code Controller}结尾
     * </pre>
     *
     */
    @Pointcut("(@within(com.jalrotia.commonspring.annotation.RecordParameters) || " +
            "@annotation(com.jalrotia.commonspring.annotation.RecordParameters) || " +
            "execution(* *..*Controller.*(..))" +
            ") && " +
            "!@annotation(com.jalrotia.commonspring.annotation.IgnoreRecordParameters)")
    public void executeAdvice() {}
    
    @Around("executeAdvice()")
    public Object aroundAdvice(ProceedingJoinPoint thisJoinPoint) throws Throwable {
        // The class name and the class-level annotation come from the target object's runtime
        // class.
        final Object targetObj = thisJoinPoint.getTarget();
        final Class<?> targetClazz = targetObj.getClass();
        final String clazzName = targetClazz.getName();
        final MethodSignature methodSignature = (MethodSignature) thisJoinPoint.getSignature();
        final Method targetMethod = methodSignature.getMethod();
        
        // Method.toString adds modifiers, return type and parameter types, e.g.
        // "com.a.UserController#public java.lang.String com.a.UserController.get(java.lang.Long)",
        // so a prefix such as "com.a" matches on the class name.
        String methodReference = clazzName + "#" + targetMethod;
        // Exclusion wins: a call matching any exclude prefix runs unlogged even if an include
        // prefix also matches.
        boolean anyMatchExclude = excludePrefixes.stream().anyMatch(methodReference::startsWith);
        // 如果任何一个exclude与其匹配。则排除其参数日志打印 - 回到最基本的正常的流程
        if (anyMatchExclude) {
            log.debug("anyMatchExclude is true, skip ParameterRecorder. methodReference is -> {}", methodReference);
            return thisJoinPoint.proceed();
        }
        // 设置了include时, 只对与其匹配的方法进行参数以及返回值的日志打印
        if (!CollectionUtils.isEmpty(includePrefixes)) {
            // With a non-empty include set, a call matching none of its prefixes runs unlogged; an
            // empty set lets every call through.
            boolean anyMatchInclude = includePrefixes.stream().anyMatch(methodReference::startsWith);
            // 如果没有任何一个include与其匹配。则排除其参数日志打印 - 回到最基本的正常的流程
            if (!anyMatchInclude) {
                log.debug("anyMatchInclude is false, skip ParameterRecorder. methodReference is -> {}", methodReference);
                return thisJoinPoint.proceed();
            }
        }
        
        // A method-level annotation overrides the class-level one, which is read only when the
        // method has none.
        RecordParameters annotation = targetMethod.getAnnotation(RecordParameters.class);
        if (annotation == null) {
            annotation = targetClazz.getAnnotation(RecordParameters.class);
            // 自动对名字以Controller结尾的类的方法进行参数以及返回值的日志打印
            if (annotation == null && clazzName.endsWith(CONTROLLER_STR)) {
                annotation = (RecordParameters) AnnotationUtils.getDefaultValue(RecordParameters.class);
            }
        }
        
        final boolean recordInputParams;
        final boolean recordOutputParams;
        
        final RecordParameters.LogLevel logLevel;
        final boolean isControllerMethod;
        
        // INPUT logs only arguments, OUTPUT only the result, and INPUT_OUTPUT both; the request
        // path is added only when the class name ends with "Controller".
        if (annotation != null) {
            recordInputParams = annotation.strategy() == RecordParameters.Strategy.INPUT || annotation.strategy() == RecordParameters.Strategy.INPUT_OUTPUT;
            recordOutputParams = annotation.strategy() == RecordParameters.Strategy.OUTPUT || annotation.strategy() == RecordParameters.Strategy.INPUT_OUTPUT;
            logLevel = annotation.logLevel();
            isControllerMethod = clazzName.endsWith(CONTROLLER_STR);
        }
        else {
            // 必须包含参数记录
            recordOutputParams = true;
            recordInputParams = true;
            // 默认INFO
            logLevel = RecordParameters.LogLevel.INFO;
            // 必须是Controller
            isControllerMethod = true;
        }
        
        // Uses the bare method name, so overloaded methods look the same in the log.
        String classMethodInfo = "Class#Method -> " + clazzName + "#" + targetMethod.getName();
        if (recordInputParams) {
            // 前置处理
            preHandle(thisJoinPoint, logLevel, targetMethod, classMethodInfo, isControllerMethod);
        }
        
        // An exception from the target propagates unchanged and skips postHandle, so a failed call
        // logs its inputs but no output.
        Object obj = thisJoinPoint.proceed();
        
        if (recordOutputParams) {
            postHandle(logLevel, targetMethod, obj, classMethodInfo, isControllerMethod);
        }
        
        return obj;
    }
    
    /**
     * Builds one message: a leading separator, the direction marker, the optional request path,
     * class and method, then a tab-indented "name => value" entry per argument.
     */
    private void preHandle(ProceedingJoinPoint pjp, RecordParameters.LogLevel logLevel, Method targetMethod, String classMethodInfo, boolean isControllerMethod) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(prettyPlaceholder).append("[the way in]");
        if (isControllerMethod) {
            sb.append(" request-path[").append(getRequestPath(targetMethod)).append("] ");
        }
        sb.append(classMethodInfo);
        Object[] parameterValues = pjp.getArgs();
        if (parameterValues != null && parameterValues.length > 0) {
            String[] parameterNames = PARAMETER_NAME_DISCOVER.getParameterNames(targetMethod);
            // Without names (no debug info, or an interface method), placeholders stand in.
            if (parameterNames == null) {
                // For two arguments without names, the entries are labelled UnknownParamName0 and
                // UnknownParamName1.
                parameterNames = new String[parameterValues.length];
                for (int i = 0; i < parameterNames.length; i++) {
                    parameterNames[i] = "UnknownParamName" + i;
                }
            }
            sb.append(", with parameters ");
            final int iterationTimes = parameterValues.length;
            for (int i = 0; i < iterationTimes; i++) {
                Object parameterValue = parameterValues[i];
                String prettyStr = routeIgnoreOrPretty(parameterValue);
                sb.append(prettyPlaceholder).append("\t").append(parameterNames[i]).append(" => ").append(prettyStr);
                // Only the last entry gets a trailing separator, so a pretty message ends with a
                // newline.
                if (i == iterationTimes - 1) {
                    sb.append(prettyPlaceholder);
                }
            }
        }
        else {
            sb.append(", without any parameters");
        }
        log(logLevel, sb.toString());
    }
    
    /**
     * The return type comes from the method signature, so it shows the declared type even when the
     * returned object is a subclass or null.
     */
    private void postHandle(RecordParameters.LogLevel logLevel, Method targetMethod, Object obj, String classMethodInfo, boolean isControllerMethod) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(prettyPlaceholder).append("[the way out]");
        if (isControllerMethod) {
            sb.append(" request-path[").append(getRequestPath(targetMethod)).append("] ");
        }
        sb.append(classMethodInfo);
        final Class<?> returnClass = targetMethod.getReturnType();
        sb.append(prettyPlaceholder).append("\treturn type -> ").append(targetMethod.getReturnType());
        // For non-void methods a null result is still passed on for rendering.
        if (!VOID_STR.equals(returnClass.getName())) {
            String prettyStr = routeIgnoreOrPretty(obj);
            sb.append(prettyPlaceholder).append("\treturn result -> ").append(prettyStr);
        }
        sb.append(prettyPlaceholder);
        log(logLevel, sb.toString());
    }
    
    /**
     * Calls the cached reflective Method so the level can be picked at runtime; an access or
     * invocation failure becomes a RuntimeException that reaches the advised method's caller.
     */
    private void log(RecordParameters.LogLevel logLevel, Object markerValue) {
        try {
            // The whole message is the single "{}" argument, so braces inside rendered values are
            // not treated as placeholders.
            METHOD_MAP.get(logLevel.name()).invoke(log, "{}", markerValue);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("RecordParametersAdvice$AopSupport#log occur error!", e);
        }
    }
    
    private String routeIgnoreOrPretty(Object obj) {
        String prettyStr;
        if (obj != null) {
            // Takes the first match from a HashSet, so when several ignored types match, which
            // name appears is not fixed; e.g. ignoring ServletRequest and passing a request object
            // logs "<hit ignore type 'javax.servlet.ServletRequest'>".
            final Class<?> hitIgnoreTypeClass = ignoreParamTypesSet.stream().filter(x -> ClassUtils.isAssignable(x, obj.getClass())).findFirst().orElse(null);
            if (hitIgnoreTypeClass != null) {
                prettyStr = "<hit ignore type '" + hitIgnoreTypeClass.getName() + "'>";
            }
            else {
                prettyStr = doPretty(obj);
            }
        }
        else {
            // Null values skip the ignore check, as there is no class to test.
            prettyStr = doPretty(obj);
        }
        return prettyStr;
    }
    
    /**
     * USE_JSON falls back to String.valueOf with a warning if serialization throws; any other mode
     * throws UnsupportedOperationException, which escapes the advice.
     */
    String doPretty(Object obj) {
        String str;
        // 美化
        switch (handleMode) {
            case USE_TO_STRING:
                // user(id=1, name="张三", age=18)
                str = String.valueOf(obj);
                break;
            case USE_JSON:
                try {
                    str = JSON.toJSONString(obj);
                } catch (Exception e) {
                    log.warn("JSON.toJSONString(obj) occur exception, e.getMessage() -> {}", e.getMessage());
                    // JSON转换失败, 此时退化使用to_string方式输出参数
                    str = String.valueOf(obj);
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return str;
    }
    
    /**
     * Returns an empty string when no provider is injected or when it throws, so path lookup never
     * breaks the advised call.
     */
    String getRequestPath(Method method) {
        try {
            return requestPathProvider == null ? "" : requestPathProvider.requestPath(method);
        } catch (Exception e) {
            log.warn("requestPathProvider.requestPath() occur exception, e -> {}", e.getMessage());
            return "";
        }
    }
}
