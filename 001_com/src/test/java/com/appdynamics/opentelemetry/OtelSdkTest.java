/*
 * Tests AppdynamicsOtelSDK end to end against TestTelemetry. Spans are made from trace context
 * providers around a map carrier, ended by kind, and read back as finished span data. Metrics come
 * from the same telemetry, and log records are pushed over OTLP to a gRPC receiver that the test
 * starts itself. One SDK instance serves all tests, so each test ends every span it opens, and
 * finished spans are cleared before each test. NoopOtelSDK is checked separately for its empty
 * answers.
 */
package com.appdynamics.opentelemetry;

import static org.junit.jupiter.api.Assertions.*;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpan;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceResponse;
import io.opentelemetry.proto.collector.logs.v1.LogsServiceGrpc;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.logs.v1.LogRecord;
import io.opentelemetry.proto.logs.v1.SeverityNumber;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import testsupport.TestTelemetry;

class OtelSdkTest {
    /**
     * The trace id and remote span id that the incoming traceparent carries; span ids are compared
     * against them.
     */
    static final String TRACE = "0af7651916cd43dd8448eb211c80319c";
    static final String REMOTE_SPAN = "b7ad6b7169203331";
    static AppdynamicsOtelSDK sdk;

    @BeforeAll
    static void buildSdk() {
        TestTelemetry.resetGlobals();
        sdk = new AppdynamicsOtelSDK();
    }

    @BeforeEach
    void clear() {
        // Needed because the SDK is shared: without it, finished() could match a span left by an
        // earlier test.
        TestTelemetry.SPANS.reset();
    }

    /** A carrier of plain headers. */
    record MapPropagator(Map<String, String> getCarrier) implements OtelPropagator {
        public Iterable<String> keys() { return getCarrier.keySet(); }
        public String get(String key) { return getCarrier.get(key); }
        public void set(String key, String value) { getCarrier.put(key, value); }
    }

    static MapPropagator incomingCarrier() {
        // Each call returns a fresh HashMap, because Map.of is immutable and a carrier must accept
        // set. The traceparent has the W3C form version-trace-parent-flags, with flags 01,
        // sampled.
        return new MapPropagator(new HashMap<>(Map.of(
                "traceparent", "00-" + TRACE + "-" + REMOTE_SPAN + "-01", "baggage", "user=alice")));
    }

    static SpanData finished(String name) {
        // Takes the first finished span with that name; get() throws when none finished, which
        // fails the test.
        return TestTelemetry.SPANS.getFinishedSpanItems().stream().filter(s -> s.getName().equals(name)).findFirst().get();
    }

    @Test
    void incomingSpanContinuesTheCarriersTraceWithAttributesAndBaggage() {
        // The three-argument provider yields a SERVER span whose parent is the carrier's remote
        // span; the carrier's baggage entry becomes a span attribute.
        sdk.createIncomingSpan(sdk.createOtelTraceContextProvider("checkout", incomingCarrier(),
                List.of(sdk.createOtelSpanAttribute("http.method", "GET"))));
        // The five-argument form yields a CONSUMER span. Although its carrier names the remote
        // span, its parent is the open server span.
        sdk.createIncomingSpan(sdk.createOtelTraceContextProvider("orders", incomingCarrier(), null, null, true));
        sdk.endConsumerSpan();
        sdk.endServerSpan();
        SpanData server = finished("checkout");
        assertEquals(SpanKind.SERVER, server.getKind());
        assertEquals(TRACE, server.getTraceId());
        assertEquals(REMOTE_SPAN, server.getParentSpanId());
        assertEquals("GET", server.getAttributes().get(AttributeKey.stringKey("http.method")));
        assertEquals("alice", server.getAttributes().get(AttributeKey.stringKey("user")));
        SpanData consumer = finished("orders");
        assertEquals(SpanKind.CONSUMER, consumer.getKind());
        assertEquals(server.getSpanId(), consumer.getParentSpanId());
        assertNull(sdk.peekSpan());
    }

    @Test
    void outgoingSpanIsAChildOfTheCurrentSpanAndWritesItsContextIntoTheCarrier() {
        sdk.createIncomingSpan(sdk.createOtelTraceContextProvider("checkout", incomingCarrier(), null));
        MapPropagator outgoing = new MapPropagator(new HashMap<>());
        // The producer span is a child of the server span. It writes its own traceparent, and only
        // the provider's baggage, into the empty map: tenant=t1 alone, without the incoming entry.
        sdk.createOutgoingSpan(sdk.createOtelTraceContextProvider("send", outgoing, null,
                List.of(sdk.createOtelBaggageEntry("tenant", "t1")), true), null);
        // A null carrier still gives a CLIENT span, which is reported as not propagated.
        OtelSpan unpropagated = sdk.createOutgoingSpan(sdk.createOtelTraceContextProvider("call", null, null), null);
        assertTrue(unpropagated.toString().contains("propagated=false"));
        sdk.endClientSpan();
        sdk.endProducerSpan();
        sdk.endServerSpan();
        SpanData producer = finished("send");
        assertEquals(SpanKind.PRODUCER, producer.getKind());
        assertEquals(finished("checkout").getSpanId(), producer.getParentSpanId());
        assertEquals("00-" + TRACE + "-" + producer.getSpanId() + "-01", outgoing.getCarrier().get("traceparent"));
        assertEquals("tenant=t1", outgoing.getCarrier().get("baggage"));
        assertEquals(SpanKind.CLIENT, finished("call").getKind());
    }

    @Test
    void spansEndOnlyByTheirOwnKindAndErrorsReachTheTopSpan() {
        // Ending a server span when none is open does nothing and throws nothing.
        sdk.endServerSpan();
        sdk.createIncomingSpan(sdk.createOtelTraceContextProvider("checkout", incomingCarrier(), null));
        // Both error calls reach the open server span: one adds an exception event, the other sets
        // ERROR status with the description.
        sdk.recordSpanError(new IllegalStateException("boom"));
        sdk.setSpanErrorStatus("failed");
        // A client end leaves the server span open and unfinished, because the kinds differ.
        sdk.endClientSpan();
        assertNotNull(sdk.peekSpan());
        assertTrue(TestTelemetry.SPANS.getFinishedSpanItems().isEmpty());
        sdk.endServerSpan();
        assertNull(sdk.peekSpan());
        SpanData server = finished("checkout");
        assertEquals(StatusCode.ERROR, server.getStatus().getStatusCode());
        assertEquals("failed", server.getStatus().getDescription());
        assertEquals("exception", server.getEvents().get(0).getName());
    }

    @Test
    void garbageCollectorAndMemoryPoolObserversProducePoints() {
        Set<String> names = TestTelemetry.metrics.collectAllMetrics().stream()
                .filter(metric -> !metric.isEmpty()).map(MetricData::getName).collect(Collectors.toSet());
        assertTrue(names.containsAll(Set.of("jvm.gc.collections.count", "jvm.gc.collections.elapsed",
                "jvm.memory.pool.used", "jvm.memory.pool.committed", "jvm.memory.pool.max")), names.toString());
    }

    @Test
    void noopSdkAnswersNoOpSpanAndEmptyBaggage() {
        NoopOtelSDK noop = NoopOtelSDK.INSTANCE;
        assertSame(NoOpSpan.INSTANCE, noop.createIncomingSpan(null));
        assertSame(NoOpSpan.INSTANCE, noop.createOutgoingSpan(null, null));
        assertSame(NoopOtelSDK.EMPTY_BAGGAGE, noop.emptyBaggage());
        // The no-op SDK gives no provider and no parent context, even for a carrier with a valid
        // traceparent.
        assertNull(noop.createOtelTraceContextProvider("name", incomingCarrier(), null));
        assertNull(noop.extractParentContext(incomingCarrier()));
        assertNull(noop.peekSpan());
    }

    @Test
    void logRecordsArePushedOverOtlpWithSeverityExceptionAndBusinessTransaction() throws Exception {
        List<LogRecord> received = new CopyOnWriteArrayList<>();
        // A real OTLP gRPC logs receiver on localhost:4317, the OTLP gRPC default port, collects
        // the exported records into a thread-safe list; the port must be free.
        Server receiver = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 4317))
                .addService(new LogsServiceGrpc.LogsServiceImplBase() {
                    @Override
                    public void export(ExportLogsServiceRequest request, StreamObserver<ExportLogsServiceResponse> response) {
                        request.getResourceLogsList().forEach(r -> r.getScopeLogsList().forEach(s -> received.addAll(s.getLogRecordsList())));
                        response.onNext(ExportLogsServiceResponse.getDefaultInstance());
                        response.onCompleted();
                    }
                }).build().start();
        try {
            sdk.pushLogRecord("shop.Cart", "warn", "low stock", null);
            sdk.pushLogRecord("shop.Cart", "SEVERE", "failed", new IllegalStateException("boom"));
            // Export is asynchronous, so the test polls up to 100 times at 100 ms, about 10
            // seconds, until two records arrive.
            for (int i = 0; i < 100 && received.size() < 2; i++) {
                Thread.sleep(100);
            }
        } finally {
            // shutdownNow in finally frees the port even when a push throws.
            receiver.shutdownNow();
        }
        assertEquals(2, received.size());
        LogRecord warn = received.get(0);
        // Lowercase "warn" is accepted as WARN; the checks assume the records arrive in the order
        // they were pushed.
        assertEquals(SeverityNumber.SEVERITY_NUMBER_WARN, warn.getSeverityNumber());
        assertEquals("low stock", warn.getBody().getStringValue());
        Map<String, String> attributes = received.get(1).getAttributesList().stream()
                .collect(Collectors.toMap(KeyValue::getKey, a -> a.getValue().getStringValue()));
        // "SEVERE" maps to FATAL, and the exception's type, message and stack trace become
        // attributes.
        assertEquals(SeverityNumber.SEVERITY_NUMBER_FATAL, received.get(1).getSeverityNumber());
        assertEquals(IllegalStateException.class.getName(), attributes.get("exception.type"));
        assertEquals("boom", attributes.get("exception.message"));
        assertTrue(attributes.get("exception.stacktrace").contains("OtelSdkTest"));
        // No business transaction runs on the test thread, so the record's BT id attribute is
        // "-1".
        assertEquals("-1", attributes.get("appd.bt.id"));
    }
}
