/*
 * Checks that @EnableFeature with enableLockAnno and enableExtAutowiredInjector turns on the same
 * lock and injector as the dedicated annotations, reusing LocalRedis from the lock test, so a
 * local Redis must be running. The first test injects a hand-made object and calls the locked
 * method through it. The second names DefaultFeatureRegistrarProxy in the exclusion system
 * property, and context startup then fails because no registrar is left.
 */
package com.jalrotia.commonspring.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrotia.commonspring.injector.ExtAutowiredInjector;
import com.jalrotia.commonspring.lite.EnableFeature;
import com.jalrotia.commonspring.lite.lock.Synchronized;
import com.jalrotia.commonspring.lite.register.FeatureRegistrarFace;
import com.jalrotia.commonspring.lock.DefaultRedisLockSupport;
import com.jalrotia.commonspring.lock.DefaultRedisLockSupportTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The lock and the injector turned on through {@code @EnableFeature}, and the SPI look-up behind it.
 */
class DefaultFeatureRegistrarProxyTest {

    private static final String LOCK_KEY = DefaultRedisLockSupport.KEY_PREFIX + "feature";

    public static class Stock {
        @Autowired
        StringRedisTemplate redis;

        /**
         * Literal "feature" becomes the key LOCK_KEY; `during` keeps its 30-second default.
         */
        @Synchronized(spel = "feature")
        public boolean holdsTheLock() {
            // Reads the key from inside the locked method, so true means the lock was taken for
            // this call.
            return redis.hasKey(LOCK_KEY);
        }
    }

    public static class Handmade {
        @Autowired
        Stock stock;
    }

    @EnableAspectJAutoProxy
    @EnableFeature(enableLockAnno = true, enableExtAutowiredInjector = true)
    @Import({Stock.class, DefaultRedisLockSupportTest.LocalRedis.class})
    static class Config {
    }

    @Test
    void lockAndInjectorAreTurnedOnByEnableFeature() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
            // Clears a leftover key so holdsTheLock reports only this call's lock.
            redis.delete(LOCK_KEY);
            Handmade handmade = ExtAutowiredInjector.inject(new Handmade());
            // The injected Stock is the context's bean, so calling it through the hand-made object
            // still goes through the lock.
            assertSame(context.getBean(Stock.class), handmade.stock);
            assertTrue(handmade.stock.holdsTheLock());
            // Once the method has returned, the key must be gone, showing it was released.
            assertFalse(redis.hasKey(LOCK_KEY));
        }
    }

    @Test
    void startFailsWhenTheOnlyRegistrarIsExcluded() {
        // The value has a blank entry and spaces before the class name, and the test still expects
        // that name to be excluded.
        System.setProperty(FeatureRegistrarFace.EXCLUDES_FEATURE_REGISTRAR, " , " + DefaultFeatureRegistrarProxy.class.getName());
        try {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> new AnnotationConfigApplicationContext(Config.class));
            assertEquals("There is no corresponding feature registrar, please introduce the relevant implementation.",
                    e.getMessage());
        } finally {
            // Cleared in finally so the exclusion cannot leak into other tests in the same JVM.
            System.clearProperty(FeatureRegistrarFace.EXCLUDES_FEATURE_REGISTRAR);
        }
    }
}
