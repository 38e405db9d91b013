/*
 * Drives the Kafka interceptors the way the agent's hooks would, through a Guice injector built
 * from AgentModule, and checks captured log lines and TestTelemetry's finished spans. Consumer
 * tests wrap each iterator next() in onMethodBegin and onMethodEnd. Stream tests pair the end of
 * nextRecord with the end of doProcess on one task object. Each test sets the OpenTelemetry switch
 * as a system property and then builds its own injector. KafkaIntrospector's static markers
 * persist from test to test.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import static org.junit.jupiter.api.Assertions.*;

import com.appdynamics.opentelemetry.AppdynamicsOtelSDK;
import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.AgentModule;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.google.inject.Guice;
import com.google.inject.Injector;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.sdk.trace.data.SpanData;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.streams.processor.internals.StampedRecord;
import org.junit.jupiter.api.Test;
import testsupport.LogCapture;
import testsupport.TestTelemetry;

class KafkaInterceptorsTest {
    static final String TRACE = "0af7651916cd43dd8448eb211c80319c";

    /**
     * The property must be set before createInjector, since the SDK choice follows it: false gives
     * NoopOtelSDK, true gives AppdynamicsOtelSDK. The property stays set after the test.
     */
    static Injector injector(boolean openTelemetry) {
        System.setProperty(AppdOpenTelemetryConfiguration.OPENTELEMETRY_ENABLED, String.valueOf(openTelemetry));
        TestTelemetry.resetGlobals();
        return Guice.createInjector(new AgentModule());
    }

    /**
     * The correlation header is corr- plus the topic, and the traceparent carries the given parent
     * span id, so log lines and spans can be told apart by topic. The message key "key" is what
     * the span attribute later shows.
     */
    static ConsumerRecord<String, String> record(String topic, String parentSpan) {
        RecordHeaders headers = new RecordHeaders();
        headers.add("singularityheader", ("corr-" + topic).getBytes(StandardCharsets.UTF_8));
        headers.add("traceparent", ("00-" + TRACE + "-" + parentSpan + "-01").getBytes(StandardCharsets.UTF_8));
        return new ConsumerRecord<>(topic, 0, 5, 0L, TimestampType.CREATE_TIME, 0, 0, "key", "value", headers, Optional.empty());
    }

    /** Iterates two topics' records, calling the interceptor around each next() as the hook does. */
    static void consume(KafkaIteratorInterceptor interceptor) {
        ConsumerRecords<String, String> records = new ConsumerRecords<>(Map.of(
                new org.apache.kafka.common.TopicPartition("orders", 0), List.of(record("orders", "1111111111111111")),
                new org.apache.kafka.common.TopicPartition("payments", 0), List.of(record("payments", "2222222222222222"))));
        // Set before iterating, because iterator records are traced only once this marker is on.
        KafkaIntrospector.setCustomConsumerMarkerEnabled(true);
        Iterator<ConsumerRecord<String, String>> iterator = records.iterator();
        String cls = iterator.getClass().getName();
        while (iterator.hasNext()) {
            // The state from onMethodBegin goes back into onMethodEnd together with the record
            // that next() returned.
            Object state = interceptor.onMethodBegin(iterator, cls, "next", new Object[0], 0);
            interceptor.onMethodEnd(state, iterator, cls, "next", new Object[0], null, iterator.next(), 0);
        }
        // One more onMethodBegin after the last record, as a hook reports a further next() call;
        // the test expects one BT end for each topic, the last one included.
        interceptor.onMethodBegin(iterator, cls, "next", new Object[0], 0);
    }

    @Test
    void eachConsumedRecordGetsABusinessTransactionAndAConsumerSpan() {
        TestTelemetry.SPANS.reset();
        try (LogCapture log = new LogCapture()) {
            consume(injector(true).getInstance(KafkaIteratorInterceptor.class));
            for (String topic : new String[] {"orders", "payments"}) {
                // Counts are checked per topic, because Map.of gives no iteration order.
                assertEquals(1, log.count("BT started: name=" + topic + ", id="), topic);
                assertEquals(2, log.count("correlationHeader=corr-" + topic), topic);
                assertEquals(1, log.count("BT ended: name=" + topic + ", id="), topic);
            }
        }
        // Keyed by destination; toMap throws on a repeat, so this also checks one span per topic.
        Map<String, SpanData> spans = TestTelemetry.SPANS.getFinishedSpanItems().stream().collect(Collectors.toMap(
                span -> span.getAttributes().get(AttributeKey.stringKey("messaging.destination")), span -> span));
        assertEquals(2, spans.size());
        SpanData orders = spans.get("orders");
        assertEquals(SpanKind.CONSUMER, orders.getKind());
        assertEquals(TRACE, orders.getTraceId());
        // The parent is the span id from this record's own traceparent.
        assertEquals("1111111111111111", orders.getParentSpanId());
        assertEquals("kafka", orders.getAttributes().get(AttributeKey.stringKey("messaging.system")));
        assertEquals("key", orders.getAttributes().get(AttributeKey.stringKey("messaging.kafka.message_key")));
        assertEquals("2222222222222222", spans.get("payments").getParentSpanId());
    }

    @Test
    void withOpenTelemetryOffRecordsGetBusinessTransactionsOnly() {
        TestTelemetry.SPANS.reset();
        try (LogCapture log = new LogCapture()) {
            // With the switch off, both records still get a business transaction, and no span
            // finishes.
            consume(injector(false).getInstance(KafkaIteratorInterceptor.class));
            assertEquals(2, log.count("BT ended: name="));
        }
        assertTrue(TestTelemetry.SPANS.getFinishedSpanItems().isEmpty());
    }

    /** Holds the record being processed, as a stream task does. */
    static class Task {
        Object record;
    }

    @Test
    void streamRecordsGetABusinessTransactionNamedAfterTheApplication() {
        Injector injector = injector(false);
        KafkaStreamProcessStartInterceptor start = injector.getInstance(KafkaStreamProcessStartInterceptor.class);
        KafkaStreamProcessEndInterceptor end = injector.getInstance(KafkaStreamProcessEndInterceptor.class);
        KafkaIntrospector.setStreamApplicationName("word-count");
        Task task = new Task();
        try (LogCapture log = new LogCapture()) {
            for (String topic : new String[] {"words", "word-count-store-changelog"}) {
                // After the loop, task.record holds the changelog record.
                task.record = new StampedRecord(record(topic, "3333333333333333"), 0L);
                start.onMethodEnd(null, task, "PartitionGroup", "nextRecord", new Object[0], null, task.record, 0);
                end.onMethodEnd(null, task, "StreamTask", "doProcess", new Object[] {0L}, null, null, 0);
            }
            // Both topics get a business transaction named after the application, the changelog
            // one too while the property is off.
            assertEquals(2, log.count("BT started: name=word-count"));
            assertEquals(1, log.count("exitCall=[words]"));
            // With internal topics disabled, replaying the changelog record held in task.record
            // starts no new business transaction.
            injector.getInstance(ConfigManager.class)
                    .setNodeProperty(KafkaStreamsConfiguration.INTERNAL_TOPICS_DISABLED_NODE_PROPERTY, "true");
            start.onMethodEnd(null, task, "PartitionGroup", "nextRecord", new Object[0], null, task.record, 0);
            end.onMethodEnd(null, task, "StreamTask", "doProcess", new Object[] {0L}, null, null, 0);
            assertEquals(2, log.count("BT started: name=word-count"));
            // A null record from nextRecord starts no business transaction either.
            start.onMethodEnd(null, task, "PartitionGroup", "nextRecord", new Object[0], null, null, 0);
            assertEquals(2, log.count("BT started: name=word-count"));
        }
    }

    @Test
    void switchesComeFromSystemPropertiesAndNodePropertyChangesAreLoggedOnce() {
        assertSame(NoopOtelSDK.INSTANCE, injector(false).getInstance(OtelSdk.class));
        Injector injector = injector(true);
        assertTrue(injector.getInstance(AppdOpenTelemetryConfiguration.class).isTracingEnabled());
        assertInstanceOf(AppdynamicsOtelSDK.class, injector.getInstance(OtelSdk.class));
        try (LogCapture log = new LogCapture()) {
            ConfigManager configManager = injector.getInstance(ConfigManager.class);
            configManager.setNodeProperty(AppdOpenTelemetryConfiguration.LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY, "true");
            // Repeating the same value must log nothing, so one line is expected across both
            // calls.
            configManager.setNodeProperty(AppdOpenTelemetryConfiguration.LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY, "true");
            assertEquals(1, log.count("Setting opentelemetry-logs-push-enabled to true"));
        }
    }

    @Test
    void aReflectionFailureIsLoggedOnce() {
        KafkaIteratorInterceptor interceptor = injector(false).getInstance(KafkaIteratorInterceptor.class);
        KafkaIntrospector.setCustomConsumerMarkerEnabled(true);
        // An empty iterator is enough: it is only passed as the intercepted object, and next() is
        // never called on it.
        Iterator<ConsumerRecord<String, String>> iterator = ConsumerRecords.<String, String>empty().iterator();
        try (LogCapture log = new LogCapture()) {
            for (int i = 0; i < 2; i++) {
                // The returned record is a String, so its topic can't be read; across two calls
                // the message is expected once, and no business transaction starts.
                interceptor.onMethodEnd(null, iterator, "", "next", new Object[0], null, "not a record", 0);
            }
            assertEquals(1, log.count("unable to fetch topic name"));
            assertEquals(0, log.count("BT started"));
        }
    }
}
