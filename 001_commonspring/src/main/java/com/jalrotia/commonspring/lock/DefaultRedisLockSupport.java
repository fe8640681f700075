/*
 * Provides a blocking Redis lock and an aspect that wraps methods annotated with Synchronized in
 * it. lock polls set-if-absent with an expiry on the prefixed key and stores a fresh UUID as the
 * holder. unlock runs a Lua script that deletes the key only while it still holds that UUID, so a
 * caller whose lock expired and was taken by someone else leaves the new owner's key alone. The
 * aspect derives the key from the annotation, takes the lock, runs the method and releases the
 * lock in finally.
 */
package com.jalrotia.commonspring.lock;

import com.jalrotia.commonspring.lite.lock.Synchronized;
import com.jalrotia.commonspring.parser.SpelUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * 默认实现的redis分布式锁
 *
 * @see Synchronized
 * @see com.jalrotia.commonspring.annotation.EnableDefaultRedisLockAnnotation
 */
public class DefaultRedisLockSupport {

    /**
     * 锁在redis中的key前缀
     */
    public static final String KEY_PREFIX = "commonspring:lock:";

    /**
     * 仅当锁仍由本次持有(值相同)时才删除
     */
    private static final RedisScript<Long> RELEASE_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    /**
     * 获取锁失败后的重试间隔(毫秒)
     */
    private static final long RETRY_INTERVAL_MILLIS = 20;

    private final StringRedisTemplate stringRedisTemplate;

    public DefaultRedisLockSupport(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    /**
     * 阻塞直到获取到锁
     *
     * @param key    锁
     * @param during 最长持有时间, 超时后自动释放
     * @param unit   时间单位
     * @return 本次持有的标识, 释放时使用
     */
    public String lock(String key, long during, TimeUnit unit) throws InterruptedException {
        // A new random value for each call identifies this holding; a thread that already holds
        // the key and locks it again gets a different holder and waits like any other caller.
        String holder = UUID.randomUUID().toString();
        // Only an explicit TRUE counts as acquired, so false or null both lead to another attempt
        // 20 ms later; there is no upper bound on waiting, only interruption ends it.
        while (!Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(KEY_PREFIX + key, holder, during, unit))) {
            Thread.sleep(RETRY_INTERVAL_MILLIS);
        }
        return holder;
    }

    /**
     * 释放锁(仅当锁仍由holder持有时)
     */
    public void unlock(String key, String holder) {
        // The script returns the deleted count or 0, and the result is discarded, so releasing a
        // lock that expired or now belongs to another holder does nothing and raises no error.
        stringRedisTemplate.execute(RELEASE_SCRIPT, Collections.singletonList(KEY_PREFIX + key), holder);
    }

    /**
     * {@link Synchronized @Synchronized} 切面
     */
    @Aspect
    public static class SynchronizedAop {

        private final DefaultRedisLockSupport lockSupport;

        public SynchronizedAop(StringRedisTemplate stringRedisTemplate) {
            this.lockSupport = new DefaultRedisLockSupport(stringRedisTemplate);
        }

        @Around("@annotation(com.jalrotia.commonspring.lite.lock.Synchronized)")
        public Object aroundAdvice(ProceedingJoinPoint thisJoinPoint) throws Throwable {
            Method method = ((MethodSignature) thisJoinPoint.getSignature()).getMethod();
            Synchronized annotation = method.getAnnotation(Synchronized.class);
            String spel = annotation.spel();
            String key;
            // Key choice: a blank spel uses the method's generic signature, so all calls to that
            // method share one lock; a spel containing '#' is evaluated against the arguments,
            // e.g. '#sku' with "sku-1" gives Redis key commonspring:lock:sku-1; any other text is
            // used literally as a fixed key.
            if (StringUtils.isBlank(spel)) {
                key = method.toGenericString();
            } else if (spel.contains("#")) {
                key = String.valueOf(SpelUtil.parseSpel(method, thisJoinPoint.getArgs(), Object.class, spel));
            } else {
                key = spel;
            }
            // Taken before the try so that a lock call ending in InterruptedException never
            // reaches unlock with no holder.
            String holder = lockSupport.lock(key, annotation.during(), annotation.unit());
            try {
                return thisJoinPoint.proceed();
            } finally {
                lockSupport.unlock(key, holder);
            }
        }
    }
}
