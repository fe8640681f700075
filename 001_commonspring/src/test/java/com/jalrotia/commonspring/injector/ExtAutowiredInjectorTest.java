/*
 * Checks that a plain object made with new gets its @Autowired, @Resource and @Value fields filled
 * by the static ExtAutowiredInjector.inject from the Spring context open at the time. The first
 * test builds the context before calling inject and compares the injected Greeter with the
 * context's own bean. The second keeps the same beans but drops @EnableExtAutowiredInjector, and
 * inject must then throw IllegalStateException with a message naming both ways to enable it.
 */
package com.jalrotia.commonspring.injector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrotia.commonspring.annotation.EnableExtAutowiredInjector;

import jakarta.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

class ExtAutowiredInjectorTest {

    public static class Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    public static class Handmade {
        @Autowired
        Greeter greeter;

        @Resource(name = "farewell")
        String farewell;

        /**
         * Unless the environment sets this property, the placeholder falls back to the 42 after
         * the colon, which is the value the first test asserts.
         */
        @Value("${injector.test.answer:42}")
        int answer;
    }

    static class Beans {
        @Bean
        Greeter greeter() {
            return new Greeter();
        }

        @Bean
        String farewell() {
            return "bye";
        }
    }

    @EnableExtAutowiredInjector
    static class Config extends Beans {
    }

    @Test
    void injectFillsAnObjectMadeWithNew() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            Handmade handmade = new Handmade();
            // inject hands back the very instance it was given, so a call can be written as
            // `Handmade h = inject(new Handmade())`.
            assertSame(handmade, ExtAutowiredInjector.inject(handmade));
            assertSame(context.getBean(Greeter.class), handmade.greeter);
            assertEquals("hello tom", handmade.greeter.greet("tom"));
            assertEquals("bye", handmade.farewell);
            assertEquals(42, handmade.answer);
        }
    }

    @Test
    void injectFailsWithoutTheAnnotation() {
        // The context is open and holds the beans, so the failure below comes from the missing
        // annotation alone.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Beans.class)) {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> ExtAutowiredInjector.inject(new Handmade()));
            assertEquals("ExtAutowiredInjector is not enabled, please use @EnableExtAutowiredInjector "
                    + "or @EnableFeature(enableExtAutowiredInjector = true).", e.getMessage());
        }
    }
}
