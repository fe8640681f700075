/*
 * Collects thread pool settings through chained calls and turns them into a started Spring
 * ThreadPoolTaskExecutor. Each chained method stores its value in a boxed field through a private
 * Lombok setter and returns the same builder, so a field left null means the setting was never
 * given. buildAndInitialize copies only the given settings onto a new executor, keeps the
 * executor's own defaults for the rest, and then initializes it. The builder is never reset, so
 * calling buildAndInitialize again yields a second, independent executor with the same settings.
 */
package com.jalrotia.commonspring.threadpool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 线程池快速创建器。
 * 
 * <pre>
 *     使用{@link ThreadPoolTaskExecutor}代替{@link java.util.concurrent.ThreadPoolExecutor}
 * </pre>
 * 
 */
@SuppressWarnings({"unused"})
@Setter(AccessLevel.PRIVATE)
public class ThreadPoolBuilder {

    /**
     * thread pool corePoolSize
     */
    @Getter(AccessLevel.PUBLIC)
    private Integer corePoolSize;

    /**
     * thread pool maxPoolSize
     */
    @Getter(AccessLevel.PUBLIC)
    private Integer maxPoolSize;

    /**
     * thread pool keepAliveSeconds
     */
    @Getter(AccessLevel.PUBLIC)
    private Integer keepAliveSeconds;

    /**
     * thread pool queueCapacity
     */
    @Getter(AccessLevel.PUBLIC)
    private Integer queueCapacity;

    /**
     * thread pool threadNamePrefix
     */
    @Getter(AccessLevel.PUBLIC)
    private String threadNamePrefix;

    /**
     * thread pool taskDecorator
     */
    @Getter(AccessLevel.PUBLIC)
    private TaskDecorator taskDecorator;

    /**
     * thread pool rejectedExecutionHandler
     */
    @Getter(AccessLevel.PUBLIC)
    private RejectedExecutionHandler rejectedExecutionHandler;

    /**
     * thread pool allowCoreThreadTimeOut
     */
    @Getter(AccessLevel.PUBLIC)
    private Boolean allowCoreThreadTimeOut;

    /**
     * thread pool awaitTerminationSeconds
     */
    @Getter(AccessLevel.PUBLIC)
    private Integer awaitTerminationSeconds;

    /**
     * thread pool daemon
     */
    @Getter(AccessLevel.PUBLIC)
    private Boolean daemon;

    /**
     * thread pool beanName
     */
    @Getter(AccessLevel.PUBLIC)
    private String beanName;

    /**
     * thread pool threadFactory
     */
    @Getter(AccessLevel.PUBLIC)
    private ThreadFactory threadFactory;

    /**
     * thread pool threadGroup
     */
    @Getter(AccessLevel.PUBLIC)
    private ThreadGroup threadGroup;

    /**
     * thread pool threadPriority
     */
    @Getter(AccessLevel.PUBLIC)
    private Integer threadPriority;

    /**
     * thread pool waitForJobsToCompleteOnShutdown
     */
    @Getter(AccessLevel.PUBLIC)
    private Boolean waitForJobsToCompleteOnShutdown;

    /**
     * thread pool allowCoreThreadTimeOut
     *
     * @param allowCoreThreadTimeOut allowCoreThreadTimeOut
     */
    public ThreadPoolBuilder allowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        // The primitive argument is boxed into the field, so once this is called the setting is no
        // longer null and will be applied at build time.
        setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);
        // Returning the same builder lets calls chain, and every fluent method below follows this
        // pattern.
        return this;
    }

    /**
     * thread pool daemon
     *
     * @param daemon daemon
     */
    public ThreadPoolBuilder daemon(boolean daemon) {
        // A false argument still counts as set and is applied, because build time skips only null,
        // not false.
        setDaemon(daemon);
        return this;
    }

    /**
     * thread pool awaitTerminationSeconds
     *
     * @param awaitTerminationSeconds awaitTerminationSeconds
     */
    public ThreadPoolBuilder awaitTerminationSeconds(int awaitTerminationSeconds) {
        // The executor uses this many seconds on shutdown as the longest wait for its tasks to
        // finish.
        setAwaitTerminationSeconds(awaitTerminationSeconds);
        return this;
    }

    /**
     * thread pool beanName
     *
     * @param beanName beanName
     */
    public ThreadPoolBuilder beanName(String beanName) {
        // beanName is copied at build time whenever it is non-null, so an empty string is applied
        // as is, unlike threadNamePrefix.
        setBeanName(beanName);
        return this;
    }

    /**
     * thread pool threadFactory
     *
     * @param threadFactory threadFactory
     */
    public ThreadPoolBuilder threadFactory(ThreadFactory threadFactory) {
        setThreadFactory(threadFactory);
        return this;
    }

    /**
     * thread pool threadGroup
     *
     * @param threadGroup threadGroup
     */
    public ThreadPoolBuilder threadGroup(ThreadGroup threadGroup) {
        setThreadGroup(threadGroup);
        return this;
    }

    /**
     * thread pool threadPriority
     *
     * @param threadPriority threadPriority
     */
    public ThreadPoolBuilder threadPriority(int threadPriority) {
        setThreadPriority(threadPriority);
        return this;
    }

    /**
     * thread pool waitForJobsToCompleteOnShutdown
     *
     * @param waitForJobsToCompleteOnShutdown waitForJobsToCompleteOnShutdown
     */
    public ThreadPoolBuilder waitForJobsToCompleteOnShutdown(boolean waitForJobsToCompleteOnShutdown) {
        setWaitForJobsToCompleteOnShutdown(waitForJobsToCompleteOnShutdown);
        return this;
    }

    /**
     * obtain ThreadPoolBuilder
     *
     * @return the ThreadPoolBuilder
     */
    public static ThreadPoolBuilder builder() {
        // Each call creates a fresh builder with every field null, so all executor defaults stay
        // in place until a fluent method is called.
        return new ThreadPoolBuilder();
    }

    /**
     * thread pool corePoolSize
     * 
     * @param corePoolSize corePoolSize
     */
    public ThreadPoolBuilder corePoolSize(int corePoolSize) {
        // No check against maxPoolSize happens here; a core size above the max size fails only
        // when buildAndInitialize initializes the pool, e.g. core 10 with max 5 throws
        // IllegalArgumentException.
        setCorePoolSize(corePoolSize);
        return this;
    }

    /**
     * thread pool maxPoolSize
     * 
     * @param maxPoolSize maxPoolSize
     */
    public ThreadPoolBuilder maxPoolSize(int maxPoolSize) {
        setMaxPoolSize(maxPoolSize);
        return this;
    }

    /**
     * thread pool keepAliveSeconds
     * 
     * @param keepAliveSeconds keepAliveSeconds
     */
    public ThreadPoolBuilder keepAliveSeconds(int keepAliveSeconds) {
        setKeepAliveSeconds(keepAliveSeconds);
        return this;
    }

    /**
     * thread pool queueCapacity
     * 
     * @param queueCapacity queueCapacity
     */
    public ThreadPoolBuilder queueCapacity(int queueCapacity) {
        // The executor uses a linked queue of this size when it is positive and a direct hand-off
        // queue otherwise, and threads beyond the core size up to maxPoolSize start only once the
        // queue is full.
        setQueueCapacity(queueCapacity);
        return this;
    }

    /**
     * thread pool threadNamePrefix
     * 
     * @param threadNamePrefix threadNamePrefix
     */
    public ThreadPoolBuilder threadNamePrefix(String threadNamePrefix) {
        setThreadNamePrefix(threadNamePrefix);
        return this;
    }

    /**
     * thread pool taskDecorator
     * 
     * @param taskDecorator taskDecorator
     */
    public ThreadPoolBuilder taskDecorator(TaskDecorator taskDecorator) {
        // The decorator wraps each submitted task before it runs on a pool thread.
        setTaskDecorator(taskDecorator);
        return this;
    }

    /**
     * thread pool rejectedExecutionHandler
     * 
     * @param rejectedExecutionHandler rejectedExecutionHandler
     */
    public ThreadPoolBuilder rejectedExecutionHandler(RejectedExecutionHandler rejectedExecutionHandler) {
        setRejectedExecutionHandler(rejectedExecutionHandler);
        return this;
    }

    /**
     * 创建并初始化ThreadPoolTaskExecutor
     */
    public ThreadPoolTaskExecutor buildAndInitialize() {
        // A new executor is created on every call, so executors from the same builder share
        // settings but no threads.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        
        Integer corePoolSize = getCorePoolSize();
        // Each setting below is applied only when its field is non-null, which means only when the
        // matching fluent method was called.
        if (corePoolSize != null) {
            threadPoolTaskExecutor.setCorePoolSize(corePoolSize);
        }

        Integer maxPoolSize = getMaxPoolSize();
        if (maxPoolSize != null) {
            threadPoolTaskExecutor.setMaxPoolSize(maxPoolSize);
        }

        Integer keepAliveSeconds = getKeepAliveSeconds();
        if (keepAliveSeconds != null) {
            threadPoolTaskExecutor.setKeepAliveSeconds(keepAliveSeconds);
        }

        Integer queueCapacity = getQueueCapacity();
        if (queueCapacity != null) {
            threadPoolTaskExecutor.setQueueCapacity(queueCapacity);
        }

        String threadNamePrefix = getThreadNamePrefix();
        // isNotEmpty skips both null and the empty string, so an empty prefix leaves the
        // executor's default thread name prefix in place.
        if (StringUtils.isNotEmpty(threadNamePrefix)) {
            threadPoolTaskExecutor.setThreadNamePrefix(threadNamePrefix);
        }

        TaskDecorator taskDecorator = getTaskDecorator();
        if (taskDecorator != null) {
            threadPoolTaskExecutor.setTaskDecorator(taskDecorator);
        }

        RejectedExecutionHandler rejectedExecutionHandler = getRejectedExecutionHandler();
        if (rejectedExecutionHandler != null) {
            threadPoolTaskExecutor.setRejectedExecutionHandler(rejectedExecutionHandler);
        }

        Boolean allowCoreThreadTimeOut = getAllowCoreThreadTimeOut();
        if (allowCoreThreadTimeOut != null) {
            threadPoolTaskExecutor.setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);
        }

        Integer awaitTerminationSeconds = getAwaitTerminationSeconds();
        if (awaitTerminationSeconds != null) {
            threadPoolTaskExecutor.setAwaitTerminationSeconds(awaitTerminationSeconds);
        }

        Boolean daemon = getDaemon();
        if (daemon != null) {
            threadPoolTaskExecutor.setDaemon(daemon);
        }

        String beanName = getBeanName();
        if (beanName != null) {
            threadPoolTaskExecutor.setBeanName(beanName);
        }

        ThreadFactory threadFactory = getThreadFactory();
        if (threadFactory != null) {
            // A supplied factory replaces the executor as the creator of threads, so the prefix,
            // daemon, group and priority applied above only shape threads when no factory is
            // given.
            threadPoolTaskExecutor.setThreadFactory(threadFactory);
        }

        ThreadGroup threadGroup = getThreadGroup();
        if (threadGroup != null) {
            threadPoolTaskExecutor.setThreadGroup(threadGroup);
        }

        Integer threadPriority = getThreadPriority();
        if (threadPriority != null) {
            // Values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10) are not checked
            // here and fail only when the pool creates a thread.
            threadPoolTaskExecutor.setThreadPriority(threadPriority);
        }

        Boolean waitForJobsToCompleteOnShutdown = getWaitForJobsToCompleteOnShutdown();
        if (waitForJobsToCompleteOnShutdown != null) {
            // The builder's field name differs from the executor's setter name, but both mean
            // waiting for queued and running tasks during shutdown.
            threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(waitForJobsToCompleteOnShutdown);
        }

        // 必须手动初始化，否则使用时会报 ‘not initialized’
        threadPoolTaskExecutor.initialize();
        // The returned executor is already running, so whoever holds it must shut it down or hand
        // it to a container that destroys it.
        return threadPoolTaskExecutor;
    }
}
