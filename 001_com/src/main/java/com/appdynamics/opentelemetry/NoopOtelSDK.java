/*
 * Implements the same interface with tracing turned off, so instrumentation can call it
 * unconditionally. Span creation returns the shared NoOpSpan, and emptyBaggage returns a shared
 * EmptyOtelBaggage. Every other factory, lookup and extraction method returns null, so callers
 * must check for null. The void methods leave carriers, spans and logs untouched. A single shared
 * instance exists because the constructor is private.
 */
package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.EmptyOtelBaggage;
import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

public class NoopOtelSDK implements OtelSdk {
    /**
     * The only instance, because the private constructor below blocks other construction.
     */
    public static final NoopOtelSDK INSTANCE = new NoopOtelSDK();
    /**
     * Returned by emptyBaggage so callers get non-null baggage even when tracing is off.
     */
    public static final OtelBaggage EMPTY_BAGGAGE = new EmptyOtelBaggage();

    private NoopOtelSDK() {}

    /**
     * Always null, so callers cannot tell an empty stack from tracing being off.
     */
    @Override
    public OtelSpan popSpan() {
        return null;
    }

    @Override
    public OtelSpan peekSpan() {
        return null;
    }

    /**
     * The same NoOpSpan is returned for any provider, including null. Nothing is pushed, so the
     * end methods below have nothing to pop.
     */
    @Override
    public OtelSpan createOutgoingSpan(OtelTraceContextProvider contextProvider, OtelSpan parentSpan) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public OtelSpan createIncomingSpan(OtelTraceContextProvider contextProvider) {
        return NoOpSpan.INSTANCE;
    }

    @Override
    public void endServerSpan() { }

    @Override
    public void endClientSpan() {}

    @Override
    public void endProducerSpan() {
    }

    @Override
    public void endConsumerSpan() {
    }

    /**
     * Returns null where the real SDK builds a provider, and passing that null to
     * createIncomingSpan or createOutgoingSpan here still yields NoOpSpan.
     */
    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes) {
        return null;
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes,
                                                                   List<OtelBaggageEntry> baggageEntries) {
        return null;
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes,
                                                                   List<OtelBaggageEntry> baggageEntries,
                                                                   boolean isMQ) {
        return null;
    }

    /**
     * Returns null, so callers building attribute lists must skip the result.
     */
    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        return null;
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        return null;
    }

    @Override
    public void recordSpanError(Throwable throwable) {
    }

    @Override
    public void setSpanErrorStatus(String errorDesc) {

    }

    /**
     * Returns null, like extractBaggage below, which matches the null the real SDK gives for an
     * unusable context.
     */
    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        return null;
    }

    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    /**
     * The carrier is not written and the span's propagated flag is never set.
     */
    @Override
    public void propagateSpanAndBaggage(OtelSpan currentSpan,
                                        OtelPropagator propagator,
                                        List<OtelBaggageEntry> baggageEntries) {
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        return null;
    }

    /**
     * Log records are dropped without reaching any exporter.
     */
    @Override
    public void pushLogRecord(String loggerName, String level, String message, Throwable throwable) {
    }
}
