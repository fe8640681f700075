/*
 * Tests ParameterRecorderAdvice as set up by EnableFeature in three modes. Each config class
 * extends Beans, which turns on proxying and imports an unannotated controller-like class and a
 * RecordParameters-annotated service, and adds its own recorder settings. record() makes three
 * calls in a fresh context and returns the advice's log lines that contain "[the way", captured by
 * a Logback ListAppender attached before and detached after each test. The assertions fix the
 * exact message layout: separators, parameter names and how arguments and results are rendered.
 */
package com.jalrotia.commonspring.aop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.jalrotia.commonspring.lite.EnableFeature;
import com.jalrotia.commonspring.lite.params.IgnoreRecordParameters;
import com.jalrotia.commonspring.lite.params.ParameterHandleModeEnum;
import com.jalrotia.commonspring.lite.params.ParameterRecorder;
import com.jalrotia.commonspring.lite.params.ParameterSerializer;
import com.jalrotia.commonspring.lite.params.RecordParameters;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;

/**
 * The new recorder, turned on with {@code @EnableFeature(enableParameterRecorder = ...)}.
 */
class ParameterRecorderAdviceTest {

    /**
     * One appender per test instance; with JUnit's default per-method lifecycle each test starts
     * with an empty list.
     */
    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    public record Item(String name) {
    }

    /**
     * Not annotated, yet create is logged in every mode shown here, with a request-path section;
     * ignored() is kept out by IgnoreRecordParameters.
     */
    public static class ShopController {
        public String create(Long orderId, Item item) {
            return "created-" + orderId;
        }

        @IgnoreRecordParameters
        public String ignored(Long orderId) {
            return "i";
        }
    }

    /**
     * The class-level annotation makes refund recorded; its lines carry no request-path section.
     */
    @RecordParameters
    public static class RefundService {
        public String refund(Long orderId, StringBuilder raw) {
            return "r" + orderId;
        }
    }

    @EnableAspectJAutoProxy
    @Import({ShopController.class, RefundService.class})
    static class Beans {
    }

    /**
     * ignoreParamTypes names the interface Appendable, yet the StringBuilder argument is replaced
     * by the ignore marker, so a type matches by assignability, not only by exact class.
     */
    @EnableFeature(enableParameterRecorder = @ParameterRecorder(ignoreParamTypes = Appendable.class))
    static class JsonConfig extends Beans {
        /**
         * With this ParameterNameDiscoverer bean the log shows real names such as orderId;
         * ToStringConfig has none and shows UnknownParamName0 and UnknownParamName1.
         */
        @Bean
        ParameterNameDiscoverer parameterNameDiscoverer() {
            return new DefaultParameterNameDiscoverer();
        }
    }

    /**
     * The include prefix covers every nested class of this test and the exclude prefix removes
     * RefundService, which leaves 2 lines: the way in and out of create.
     */
    @EnableFeature(enableParameterRecorder = @ParameterRecorder(
            parameterHandleMode = ParameterHandleModeEnum.USE_TO_STRING, pretty = false,
            includePrefixes = "com.jalrotia.commonspring.aop.ParameterRecorderAdviceTest$",
            excludePrefixes = "com.jalrotia.commonspring.aop.ParameterRecorderAdviceTest$Refund"))
    static class ToStringConfig extends Beans {
    }

    /**
     * CUSTOM_SERIALIZER with no ParameterSerializer bean: context startup fails, as the last test
     * checks.
     */
    @EnableFeature(enableParameterRecorder = @ParameterRecorder(parameterHandleMode = ParameterHandleModeEnum.CUSTOM_SERIALIZER))
    static class CustomConfig extends Beans {
    }

    static class CustomWithSerializerConfig extends CustomConfig {
        @Bean
        ParameterSerializer parameterSerializer() {
            // Wraps toString in angle brackets so the test can see the serializer used for both
            // parameters and the return value.
            return object -> "<" + object + ">";
        }
    }

    @BeforeEach
    void attach() {
        logs.start();
        ((Logger) LoggerFactory.getLogger(ParameterRecorderAdvice.class)).addAppender(logs);
    }

    @AfterEach
    void detach() {
        ((Logger) LoggerFactory.getLogger(ParameterRecorderAdvice.class)).detachAppender(logs);
    }

    private List<String> record(Class<?> config) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(config)) {
            assertEquals("created-7", context.getBean(ShopController.class).create(7L, new Item("book")));
            assertEquals("i", context.getBean(ShopController.class).ignored(8L));
            assertEquals("r9", context.getBean(RefundService.class).refund(9L, new StringBuilder("raw")));
        }
        // Only lines containing "[the way" are kept; other events from the advice's logger are
        // dropped.
        return logs.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.contains("[the way")).toList();
    }

    @Test
    void jsonModeWithNamesFromTheDiscovererBeanAndIgnoredTypes() {
        List<String> messages = record(JsonConfig.class);
        // 4 lines: the way in and out for create and for refund; ignored() adds none.
        assertEquals(4, messages.size(), messages::toString);
        // No RequestPathProvider bean is defined in this context, and the request-path brackets
        // stay empty.
        assertTrue(messages.get(0).startsWith("\n[the way in] request-path[] Class#Method -> "
                + ShopController.class.getName() + "#create, with parameters \n\torderId => 7\n\titem => {\"name\":\"book\"}\n"), messages.get(0));
        assertTrue(messages.get(1).contains("[the way out] request-path[] "), messages.get(1));
        assertTrue(messages.get(1).contains("\n\treturn result -> \"created-7\"\n"), messages.get(1));
        assertTrue(messages.get(2).startsWith("\n[the way in]Class#Method -> " + RefundService.class.getName()), messages.get(2));
        assertTrue(messages.get(2).contains("\traw => <hit ignore type 'java.lang.Appendable'>"), messages.get(2));
    }

    @Test
    void toStringModeWithPlaceholderNamesAndIncludeExcludePrefixes() {
        List<String> messages = record(ToStringConfig.class);
        assertEquals(2, messages.size(), messages::toString);
        // pretty=false puts each entry after a space and a tab instead of a newline and a tab;
        // USE_TO_STRING prints the record's own toString, Item[name=book], not JSON.
        assertTrue(messages.get(0).contains(" \tUnknownParamName0 => 7 \tUnknownParamName1 => Item[name=book] "), messages.get(0));
        assertTrue(messages.get(1).contains(" \treturn result -> created-7 "), messages.get(1));
    }

    @Test
    void customSerializerModeNeedsAParameterSerializerBean() {
        List<String> messages = record(CustomWithSerializerConfig.class);
        // Indices 0 and 1 are the way in and out of create; refund's lines follow.
        assertTrue(messages.get(0).contains("UnknownParamName1 => <Item[name=book]>"), messages.get(0));
        assertTrue(messages.get(1).contains("return result -> <created-7>"), messages.get(1));

        // The constructor itself throws, so there is no context to close; the root cause's message
        // names the mode.
        BeanCreationException e = assertThrows(BeanCreationException.class, () -> new AnnotationConfigApplicationContext(CustomConfig.class));
        assertTrue(e.getMostSpecificCause().getMessage().contains("while parameterHandleMode is set to 'CUSTOM_SERIALIZER'"));
    }
}
