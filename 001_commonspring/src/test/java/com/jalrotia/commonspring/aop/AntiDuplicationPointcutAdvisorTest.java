/*
 * Tests the anti-duplication advisor in a real context. Config enables the feature and supplies
 * RememberingExecutor as the executor; OrderService methods carry AntiDuplication either directly
 * or through the SubmitOrder meta-annotation. The executor keeps expiry times in memory and
 * records what doFinally received, so the tests can check both the refusal and what reached
 * doFinally after each call. Each test builds its own context, so executor state does not carry
 * over between tests.
 */
package com.jalrotia.commonspring.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrotia.commonspring.lite.EnableFeature;
import com.jalrotia.commonspring.lite.antidupli.AntiDuplication;
import com.jalrotia.commonspring.spi.AbstractAntiDuplicateExecutor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * Anti-duplication, turned on with {@code @EnableFeature(enableAntiDuplicate = true)}.
 */
class AntiDuplicationPointcutAdvisorTest {

    /**
     * Remembers each key for duringSeconds and refuses it with the message meanwhile.
     */
    public static class RememberingExecutor extends AbstractAntiDuplicateExecutor {
        /**
         * Key to expiry time in epoch milliseconds.
         */
        final Map<String, Long> expiries = new ConcurrentHashMap<>();
        Throwable lastThrowable;
        Object lastResult;

        @Override
        public String doExec(String spelVal, long duringSeconds, String message) {
            long now = System.currentTimeMillis();
            // A missing key reads as expiry 0, which is never in the future, so the first call for
            // a key passes; a refused call leaves the stored expiry unchanged.
            if (expiries.getOrDefault(spelVal, 0L) > now) {
                throw new IllegalStateException(message);
            }
            // E.g. duringSeconds 10 at now 1000 stores 11000, so the same key is refused until
            // 11000 ms.
            expiries.put(spelVal, now + TimeUnit.SECONDS.toMillis(duringSeconds));
            return spelVal;
        }

        @Override
        public void doFinally(Throwable throwable, String execResult, Object targetPointResult) {
            // Overwritten by each call that reaches doFinally, refused ones included, so tests see
            // only the latest call's outcome.
            lastThrowable = throwable;
            lastResult = targetPointResult;
        }
    }

    /**
     * RUNTIME retention lets the advisor find SubmitOrder on methods; its AntiDuplication gives
     * during, unit and message, while each use of SubmitOrder gives the spel.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @AntiDuplication(during = 2500, unit = TimeUnit.MILLISECONDS, message = "订单重复提交")
    public @interface SubmitOrder {
        String spel();
    }

    public static class OrderService {
        @AntiDuplication(spel = "#orderId", during = 10, message = "repeated order")
        public String submit(Long orderId) {
            return "ok-" + orderId;
        }

        @SubmitOrder(spel = "'meta-' + #orderId")
        public String submitByMeta(Long orderId) {
            if (orderId < 0) {
                throw new IllegalArgumentException("bad order " + orderId);
            }
            return "meta-" + orderId;
        }
    }

    @EnableAspectJAutoProxy
    @EnableFeature(enableAntiDuplicate = true)
    @Import(OrderService.class)
    static class Config {
        @Bean
        RememberingExecutor rememberingExecutor() {
            return new RememberingExecutor();
        }
    }

    /**
     * Trace: submit(1) stores key "1" for 10 s; the second submit(1) finds that expiry in the
     * future and the executor's own exception reaches the caller, the same instance doFinally saw;
     * submit(2) uses a fresh key, so doFinally then sees no throwable and the value "ok-2".
     */
    @Test
    void aRepeatedKeyWithinDuringIsRefusedAndAnotherKeyPasses() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            OrderService service = context.getBean(OrderService.class);
            RememberingExecutor executor = context.getBean(RememberingExecutor.class);
            assertEquals("ok-1", service.submit(1L));
            IllegalStateException refused = assertThrows(IllegalStateException.class, () -> service.submit(1L));
            assertEquals("repeated order", refused.getMessage());
            assertSame(refused, executor.lastThrowable);
            assertEquals("ok-2", service.submit(2L));
            assertNull(executor.lastThrowable);
            assertEquals("ok-2", executor.lastResult);
        }
    }

    @Test
    void aMetaAnnotationGivesTheKeyAndAntiDuplicationTheRestAndDoFinallySeesTheThrowable() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            OrderService service = context.getBean(OrderService.class);
            RememberingExecutor executor = context.getBean(RememberingExecutor.class);
            assertEquals("meta-5", service.submitByMeta(5L));
            // 2500 ms are handed on as 2 whole seconds
            long remaining = executor.expiries.get("meta-5") - System.currentTimeMillis();
            // If 2500 ms is cut to 2 s, the expiry lies at most 2000 ms ahead; the lower bound
            // leaves 500 ms for time spent between calls, and a rounding up to 3 s would break the
            // upper bound.
            assertTrue(remaining > 1500 && remaining <= 2000, "remaining " + remaining);
            assertEquals("订单重复提交", assertThrows(IllegalStateException.class, () -> service.submitByMeta(5L)).getMessage());
            // submit uses key "5", not "meta-5", so the same order id through the other method is
            // accepted.
            assertEquals("ok-5", service.submit(5L));

            // -1 passes the executor under key "meta--1", then the method throws; doFinally
            // receives that very exception and a null result.
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class, () -> service.submitByMeta(-1L));
            assertSame(failure, executor.lastThrowable);
            assertNull(executor.lastResult);
        }
    }
}
