/*
 * Exercises the Redis-backed lock behind @Synchronized, where each lock is the Redis key
 * DefaultRedisLockSupport.KEY_PREFIX plus the evaluated key string. Calls go through the context's
 * Inventory bean, and the static counters, latch and flag in Inventory carry what happened inside
 * the locked methods back to the tests. The first test checks that one key never runs twice at
 * once, that another key does not wait, that a waiter proceeds once the holder returns, and that a
 * thrown exception still frees the key. The second checks that the key expires after `during` and
 * that a late release leaves a newer holder's value in place. Each test first deletes its keys, so
 * leftovers from an earlier run cannot block it.
 */
package com.jalrotia.commonspring.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrotia.commonspring.annotation.EnableDefaultRedisLockAnnotation;
import com.jalrotia.commonspring.lite.lock.Synchronized;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The annotation lock on the local Redis (localhost:6379), turned on with {@code @EnableDefaultRedisLockAnnotation}.
 */
public class DefaultRedisLockSupportTest {

    public static class Inventory {
        // kept static: the test reaches the bean through its proxy
        static final AtomicInteger RUNNING = new AtomicInteger();
        /**
         * Each deduct folds the running count into this maximum. If two sku-1 calls overlapped,
         * RUNNING would reach 2 and so would this, so the first test expects exactly 1.
         */
        static final AtomicInteger MAX_RUNNING = new AtomicInteger();
        /**
         * hold() keeps its lock until the test counts this down, and the 10-second await caps how
         * long that can take.
         */
        static final CountDownLatch RELEASE = new CountDownLatch(1);
        /**
         * Records whether the lock key still existed once outlive had slept past its 300 ms
         * lifetime.
         */
        static volatile boolean heldAfterDuring;

        /**
         * "#sku" takes the method argument, so deduct("sku-1") and hold("sku-1") contend for the
         * same key; `during` is 10 in the default unit, seconds.
         */
        @Synchronized(spel = "#sku", during = 10)
        public void deduct(String sku) throws InterruptedException {
            MAX_RUNNING.accumulateAndGet(RUNNING.incrementAndGet(), Math::max);
            // The 50 ms pause widens the window in which an overlapping call would push RUNNING to
            // 2.
            Thread.sleep(50);
            RUNNING.decrementAndGet();
        }

        @Synchronized(spel = "#sku", during = 10)
        public void hold(String sku) throws InterruptedException {
            RELEASE.await(10, TimeUnit.SECONDS);
        }

        @Autowired
        StringRedisTemplate redis;

        /**
         * With no '#', the string is used as it stands, so the key is KEY_PREFIX + "sku-4"; it
         * lives 300 ms.
         */
        @Synchronized(spel = "sku-4", during = 300, unit = TimeUnit.MILLISECONDS)
        public void outlive() throws InterruptedException {
            // 600 ms is twice the lock's 300 ms lifetime, so Redis has dropped the key by the time
            // of the next check.
            Thread.sleep(600);
            heldAfterDuring = redis.hasKey(DefaultRedisLockSupport.KEY_PREFIX + "sku-4");
            // another call takes the expired lock; this call's release must leave it alone
            redis.opsForValue().set(DefaultRedisLockSupport.KEY_PREFIX + "sku-4", "next-holder", 5, TimeUnit.SECONDS);
        }

        /**
         * Throws while holding the lock; the first test then checks that the sku-2 key was removed
         * anyway.
         */
        @Synchronized(spel = "#sku", during = 10)
        public void fail(String sku) {
            throw new IllegalArgumentException("out of stock " + sku);
        }
    }

    /**
     * The local Redis, for every test that needs it.
     */
    public static class LocalRedis {
        /**
         * The no-argument factory connects to Lettuce's default localhost:6379;
         * DefaultFeatureRegistrarProxyTest imports this class as well.
         */
        @Bean
        LettuceConnectionFactory redisConnectionFactory() {
            return new LettuceConnectionFactory();
        }

        @Bean
        StringRedisTemplate stringRedisTemplate(LettuceConnectionFactory redisConnectionFactory) {
            return new StringRedisTemplate(redisConnectionFactory);
        }
    }

    /**
     * Turns on the proxying that the Inventory comment relies on.
     */
    @EnableAspectJAutoProxy
    @EnableDefaultRedisLockAnnotation
    @Import({Inventory.class, LocalRedis.class})
    static class Config {
    }

    @Test
    void sameKeyNeverOverlapsOtherKeyDoesNotWaitAndThrowReleases() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            Inventory inventory = context.getBean(Inventory.class);
            StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
            // Removes keys a crashed earlier run may have left, which would otherwise block the
            // first sku-1 call for up to 10 s.
            redis.delete(List.of(DefaultRedisLockSupport.KEY_PREFIX + "sku-1", DefaultRedisLockSupport.KEY_PREFIX + "sku-2"));

            List<Future<?>> calls = new ArrayList<>();
            // Four sku-1 calls on four threads start together, so only the lock keeps them from
            // overlapping.
            for (int i = 0; i < 4; i++) {
                calls.add(pool.submit(() -> {
                    inventory.deduct("sku-1");
                    return null;
                }));
            }
            for (Future<?> call : calls) {
                call.get(10, TimeUnit.SECONDS);
            }
            assertEquals(1, Inventory.MAX_RUNNING.get());

            Future<?> holder = pool.submit(() -> {
                inventory.hold("sku-1");
                return null;
            });
            // Polls until hold() owns the sku-1 key, so the calls below surely meet a held lock.
            while (!redis.hasKey(DefaultRedisLockSupport.KEY_PREFIX + "sku-1")) {
                Thread.sleep(5);
            }
            // A sku-2 call must finish within 2 s while sku-1 is held, which shows a different key
            // does not wait.
            pool.submit(() -> {
                inventory.deduct("sku-2");
                return null;
            }).get(2, TimeUnit.SECONDS);
            Future<?> waiting = pool.submit(() -> {
                inventory.deduct("sku-1");
                return null;
            });
            // After 200 ms the second sku-1 caller must still be blocked behind hold().
            Thread.sleep(200);
            assertFalse(waiting.isDone());
            // Lets hold() return and free sku-1; the waiting deduct can then take the lock, and
            // both futures must finish within 5 s.
            Inventory.RELEASE.countDown();
            holder.get(5, TimeUnit.SECONDS);
            waiting.get(5, TimeUnit.SECONDS);

            // The exception reaches the caller, and the sku-2 key must be gone afterwards.
            assertThrows(IllegalArgumentException.class, () -> inventory.fail("sku-2"));
            assertFalse(redis.hasKey(DefaultRedisLockSupport.KEY_PREFIX + "sku-2"));
            // A new sku-2 call finishing within 2 s confirms the key is really free.
            pool.submit(() -> {
                inventory.deduct("sku-2");
                return null;
            }).get(2, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts threads still blocked if an assertion failed early.
            pool.shutdownNow();
        }
    }

    @Test
    void theLockExpiresAfterDuringAndIsReleasedOnlyByItsHolder() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            Inventory inventory = context.getBean(Inventory.class);
            StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
            redis.delete(DefaultRedisLockSupport.KEY_PREFIX + "sku-4");
            // Runs on the test thread, so the flag is read here once the call returns.
            context.getBean(Inventory.class).outlive();
            assertFalse(Inventory.heldAfterDuring);
            // outlive wrote "next-holder" after its own key expired; that value surviving the call
            // shows its release did not delete another holder's lock.
            assertEquals("next-holder", redis.opsForValue().get(DefaultRedisLockSupport.KEY_PREFIX + "sku-4"));
            redis.delete(DefaultRedisLockSupport.KEY_PREFIX + "sku-4");
        }
    }
}
