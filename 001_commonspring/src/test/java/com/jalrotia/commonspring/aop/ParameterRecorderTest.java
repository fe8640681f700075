/*
 * Tests the older ParameterRecorder aspect turned on by EnableParameterRecorder, capturing its
 * Logback output in each test. Beans imports four classes selected in different ways: an
 * unannotated controller, a class-level RecordParameters service, a plain service and a controller
 * that implements an interface. It also supplies a RequestPathProvider that turns a method name
 * into /order/ plus that name. JsonConfig and ToStringConfig add two recorder setups, and the
 * tests check which calls are logged, at what level and in what layout.
 */
package com.jalrotia.commonspring.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.jalrotia.commonspring.annotation.EnableParameterRecorder;
import com.jalrotia.commonspring.annotation.IgnoreRecordParameters;
import com.jalrotia.commonspring.annotation.RecordParameters;
import com.jalrotia.commonspring.enums.ParameterHandleModeEnum;
import com.jalrotia.commonspring.spi.RequestPathProvider;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * The old recorder, turned on with {@code @EnableParameterRecorder}.
 */
class ParameterRecorderTest {

    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    public record Item(String name) {
    }

    public static class OrderController {
        public String create(Long orderId, Item item) {
            return "created-" + orderId;
        }

        /**
         * WARN level with INPUT strategy: only the way-in line is logged, at WARN.
         */
        @RecordParameters(logLevel = RecordParameters.LogLevel.WARN, strategy = RecordParameters.Strategy.INPUT)
        public void pay(Long orderId, StringBuilder raw) {
        }

        /**
         * OUTPUT strategy: only the way-out line is logged.
         */
        @RecordParameters(strategy = RecordParameters.Strategy.OUTPUT)
        public String query(Long orderId) {
            return "q" + orderId;
        }

        @IgnoreRecordParameters
        public String ignored(Long orderId) {
            return "i";
        }
    }

    @RecordParameters
    public static class PayService {
        public String refund(Long orderId) {
            return "r" + orderId;
        }
    }

    /**
     * echo produces no log line in any test here.
     */
    public static class PlainService {
        public String echo(Long orderId) {
            return "e" + orderId;
        }
    }

    /**
     * The last-but-one test fetches the bean by this interface type; the logged line shows
     * UnknownParamName0 rather than a real name for its argument.
     */
    public interface RefundApi {
        String refund(Long orderId);
    }

    public static class RefundController implements RefundApi {
        public String refund(Long orderId) {
            return "r" + orderId;
        }
    }

    @EnableAspectJAutoProxy
    @Import({OrderController.class, PayService.class, PlainService.class, RefundController.class})
    static class Beans {
        @Bean
        RequestPathProvider requestPathProvider() {
            // The path comes from the method name, e.g. create gives /order/create; PayService's
            // lines show no path section even though this bean is present.
            return method -> "/order/" + method.getName();
        }
    }

    /**
     * StringBuilder arguments are logged as the ignore marker instead of their content.
     */
    @EnableParameterRecorder(ignoreParamTypes = StringBuilder.class)
    static class JsonConfig extends Beans {
    }

    /**
     * The include prefix matches OrderController; the exclude prefix adds "#public void" and keeps
     * pay, the void method, out while create still logs, and PayService falls outside the include
     * prefix, giving 2 lines.
     */
    @EnableParameterRecorder(parameterHandleMode = ParameterHandleModeEnum.USE_TO_STRING, pretty = false,
            includePrefixes = "com.jalrotia.commonspring.aop.ParameterRecorderTest$Order",
            excludePrefixes = "com.jalrotia.commonspring.aop.ParameterRecorderTest$OrderController#public void")
    static class ToStringConfig extends Beans {
    }

    @BeforeEach
    void attach() {
        logs.start();
        ((Logger) LoggerFactory.getLogger(ParameterRecorder.class)).addAppender(logs);
    }

    @AfterEach
    void detach() {
        ((Logger) LoggerFactory.getLogger(ParameterRecorder.class)).detachAppender(logs);
    }

    private List<String> messages() {
        // All captured events, unfiltered, so each count below covers every line the aspect
        // logged.
        return logs.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
    }

    @Test
    void controllerCallIsRecordedOnTheWayInAndOutAsJson() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(JsonConfig.class)) {
            assertEquals("created-7", context.getBean(OrderController.class).create(7L, new Item("book")));
        }
        List<String> messages = messages();
        // 2 lines: the way in and out of create.
        assertEquals(2, messages.size());
        String prefix = "[the way in] request-path[/order/create] Class#Method -> " + OrderController.class.getName() + "#create";
        assertTrue(messages.get(0).contains(prefix), messages.get(0));
        assertTrue(messages.get(0).contains("\n\torderId => 7\n\titem => {\"name\":\"book\"}\n"), messages.get(0));
        assertTrue(messages.get(1).contains("[the way out] request-path[/order/create] "), messages.get(1));
        // This layout prints a return type line before the result.
        assertTrue(messages.get(1).contains("\treturn type -> class java.lang.String\n\treturn result -> \"created-7\""), messages.get(1));
    }

    @Test
    void strategyLogLevelIgnoredTypesAndPointcut() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(JsonConfig.class)) {
            OrderController controller = context.getBean(OrderController.class);
            controller.pay(1L, new StringBuilder("raw"));
            // Checked right after pay, while pay's way-in line is the only event captured so far.
            assertEquals(Level.WARN, logs.list.get(0).getLevel());
            controller.query(2L);
            controller.ignored(3L);
            context.getBean(PlainService.class).echo(4L);
            context.getBean(PayService.class).refund(5L);
        }
        List<String> messages = messages();
        // 4 lines: pay in (INPUT), query out (OUTPUT), refund in and out; ignored and echo add
        // none.
        assertEquals(4, messages.size(), messages::toString);
        assertTrue(messages.get(0).contains("[the way in]"), messages.get(0));
        assertTrue(messages.get(0).contains("raw => <hit ignore type 'java.lang.StringBuilder'>"), messages.get(0));
        assertTrue(messages.get(1).startsWith("\n[the way out] request-path[/order/query] "), messages.get(1));
        assertTrue(messages.get(1).contains("return result -> \"q2\""), messages.get(1));
        // a non-controller class annotated with @RecordParameters: no request path
        assertTrue(messages.get(2).startsWith("\n[the way in]Class#Method -> " + PayService.class.getName()), messages.get(2));
        assertTrue(messages.get(3).contains("return result -> \"r5\""), messages.get(3));
    }

    @Test
    void interfaceMethodWithoutParameterNamesStillRuns() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(JsonConfig.class)) {
            assertEquals("r5", context.getBean(RefundApi.class).refund(5L));
        }
        // Placeholder index 0 stands where the name orderId can't be found.
        assertTrue(messages().get(0).contains("\n\tUnknownParamName0 => 5\n"), messages()::toString);
    }

    @Test
    void toStringModeWithIncludeAndExcludePrefixes() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ToStringConfig.class)) {
            context.getBean(OrderController.class).create(7L, new Item("book"));
            // pay is excluded by prefix, so this call adds no line.
            context.getBean(OrderController.class).pay(1L, null);
            context.getBean(PayService.class).refund(5L);
        }
        List<String> messages = messages();
        assertEquals(2, messages.size(), messages::toString);
        // The space-and-tab separators of pretty=false and the record's own toString.
        assertTrue(messages.get(0).contains(" \torderId => 7 \titem => Item[name=book] "), messages.get(0));
        assertTrue(messages.get(1).contains(" \treturn result -> created-7 "), messages.get(1));
    }
}
