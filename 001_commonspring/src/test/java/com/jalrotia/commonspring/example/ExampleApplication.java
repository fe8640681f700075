/*
 * Runs all four EnableFeature features against Redis through a default LettuceConnectionFactory.
 * main queries an order, which is recorded, then submits order ids 1001, 1001 and 1002 under
 * anti-duplication. It next runs eight concurrent stock deductions under the Redis lock and
 * finally fills a Receipt built with new through ExtAutowiredInjector. The anti-duplication keys
 * are deleted first, so a rerun within the 5 s window does not start with refusals, and results go
 * to standard output.
 */
package com.jalrotia.commonspring.example;

import com.jalrotia.commonspring.injector.ExtAutowiredInjector;
import com.jalrotia.commonspring.lite.EnableFeature;
import com.jalrotia.commonspring.lite.antidupli.AntiDuplication;
import com.jalrotia.commonspring.lite.lock.Synchronized;
import com.jalrotia.commonspring.lite.params.ParameterRecorder;
import com.jalrotia.commonspring.lite.params.RecordParameters;
import com.jalrotia.commonspring.spi.AbstractAntiDuplicateExecutor;
import com.jalrotia.commonspring.threadpool.ThreadPoolBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * An example application of the library: all four features of {@code @EnableFeature} on the local Redis
 * (localhost:6379). It lies under src/test, so it is not shipped in the jar.
 */
public class ExampleApplication {

    /**
     * Prefix for the executor's keys; main deletes the two keys it is about to use before
     * submitting.
     */
    private static final String ANTI_DUPLICATION_PREFIX = "example:anti-duplication:";

    @Configuration
    @EnableAspectJAutoProxy
    @EnableFeature(enableParameterRecorder = @ParameterRecorder, enableAntiDuplicate = true,
            enableLockAnno = true, enableExtAutowiredInjector = true)
    @Import(OrderService.class)
    static class ExampleConfig {
        @Bean
        LettuceConnectionFactory redisConnectionFactory() {
            return new LettuceConnectionFactory();
        }

        @Bean
        StringRedisTemplate stringRedisTemplate(LettuceConnectionFactory redisConnectionFactory) {
            return new StringRedisTemplate(redisConnectionFactory);
        }

        /**
         * The anti-duplication advisor is registered with constructor autowiring and gets its
         * executor from this bean.
         */
        @Bean
        RedisAntiDuplicateExecutor redisAntiDuplicateExecutor(StringRedisTemplate stringRedisTemplate) {
            return new RedisAntiDuplicateExecutor(stringRedisTemplate);
        }
    }

    /**
     * Takes the key with SET NX and an expiry of duringSeconds; a key that is still taken is refused with the message.
     */
    static class RedisAntiDuplicateExecutor extends AbstractAntiDuplicateExecutor {
        private final StringRedisTemplate redis;

        RedisAntiDuplicateExecutor(StringRedisTemplate redis) {
            this.redis = redis;
        }

        @Override
        public String doExec(String spelVal, long duringSeconds, String message) {
            String key = ANTI_DUPLICATION_PREFIX + spelVal;
            // SET NX with an expiry: within duringSeconds only the first submit for an id
            // succeeds; false or null from Redis both count as a repeat and are refused.
            if (!Boolean.TRUE.equals(redis.opsForValue().setIfAbsent(key, "1", duringSeconds, TimeUnit.SECONDS))) {
                throw new IllegalStateException(message);
            }
            return key;
        }
    }

    public static class OrderService {
        /**
         * Shared by all threads calling deduct, with no Java synchronization.
         */
        private int stock = 100;

        @RecordParameters
        public String query(Long orderId) {
            return "order " + orderId;
        }

        @AntiDuplication(spel = "#orderId", during = 5, message = "this order was submitted a moment ago")
        public String submit(Long orderId) {
            return "submitted order " + orderId;
        }

        /**
         * Reads and writes stock without Java locking: only the Redis lock keeps concurrent calls apart.
         */
        @Synchronized(spel = "#sku")
        public int deduct(String sku) throws InterruptedException {
            // Read, sleep 20 ms, write: the sleep widens the gap in which two unlocked calls would
            // both read e.g. 100 and both write 99; with the lock held across each call, eight
            // calls from 100 return 99 down to 92.
            int left = stock - 1;
            Thread.sleep(20);
            stock = left;
            return left;
        }
    }

    /**
     * Made with new, then filled by ExtAutowiredInjector.
     */
    public static class Receipt {
        /**
         * Filled by ExtAutowiredInjector.inject, not by the container.
         */
        @Autowired
        OrderService orderService;

        /**
         * Falls back to example-shop when the property is not set.
         */
        @Value("${example.shop:example-shop}")
        String shop;

        String print(Long orderId) {
            return shop + " / " + orderService.query(orderId);
        }
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
            OrderService orderService = context.getBean(OrderService.class);
            // Removes keys left by an earlier run still inside the 5 s window, so the first submit
            // of 1001 is accepted.
            context.getBean(StringRedisTemplate.class).delete(List.of(ANTI_DUPLICATION_PREFIX + "1001", ANTI_DUPLICATION_PREFIX + "1002"));

            System.out.println("query(1001) returned: " + orderService.query(1001L));
            // Expected: 1001 accepted, the second 1001 refused with the annotation's message and
            // caught here, 1002 accepted.
            for (long orderId : new long[]{1001L, 1001L, 1002L}) {
                try {
                    System.out.println("submit(" + orderId + ") returned: " + orderService.submit(orderId));
                } catch (IllegalStateException e) {
                    System.out.println("submit(" + orderId + ") threw: " + e.getMessage());
                }
            }

            // 4 threads and a queue of 16: the 8 tasks fit, 4 running and 4 waiting, so none is
            // rejected.
            ThreadPoolTaskExecutor pool = ThreadPoolBuilder.builder()
                    .corePoolSize(4).maxPoolSize(4).queueCapacity(16).threadNamePrefix("deduct-").buildAndInitialize();
            List<Future<String>> deductions = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                // Calls go through the container's bean, so the lock aspect applies to each
                // deduct.
                deductions.add(pool.submit(() -> Thread.currentThread().getName() + " deduct(sku-1) returned: " + orderService.deduct("sku-1")));
            }
            for (Future<String> deduction : deductions) {
                // Waits up to 30 s for each task in submission order; a timeout throws out of
                // main.
                System.out.println(deduction.get(30, TimeUnit.SECONDS));
            }
            pool.shutdown();

            // Works only while the context is open: its processor has published the factory, and
            // after close its destroy clears it and inject throws.
            Receipt receipt = ExtAutowiredInjector.inject(new Receipt());
            System.out.println("receipt made with new, after inject: " + receipt.print(1001L));
        }
    }
}
