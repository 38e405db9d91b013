/*
 * Immutable holder that returns the span name, propagator, attributes, baggage and messaging flag
 * it was built with, unchanged. The shorter constructors chain to the full one. Baggage defaults
 * to null and the messaging flag to false, so callers that omit them get no baggage and a
 * non-messaging span.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.List;

public class AppdynamicsTraceContextProvider implements OtelTraceContextProvider {
    private final String spanName;
    private final OtelPropagator propagator;
    private final List<OtelSpanAttribute> attributes;
    private final List<OtelBaggageEntry> baggageEntries;
    private final boolean isMQ;

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes) {
        // Baggage omitted: chains on with null baggage, and from there a false messaging flag.
        this(spanName, propagator, attributes, null);
    }

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes,
                                           List<OtelBaggageEntry> baggageEntries) {
        this(spanName, propagator, attributes, baggageEntries, false);
    }

    public AppdynamicsTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes,
                                           List<OtelBaggageEntry> baggageEntries, boolean isMQ) {
        this.spanName = spanName;
        this.propagator = propagator;
        this.attributes = attributes;
        // May be null, and provideAppdynamicsBaggages returns it as is, so consumers must handle a
        // null list.
        this.baggageEntries = baggageEntries;
        this.isMQ = isMQ;
    }

    @Override
    public String provideSpanName() {
        return spanName;
    }

    @Override
    public OtelPropagator provideAppdynamicsPropagator() {
        return propagator;
    }

    @Override
    public List<OtelSpanAttribute> provideAppdynamicsSpanAttributes() {
        // Returns the list reference it was given, with no copy made here, so later changes
        // through the caller's reference show up.
        return attributes;
    }

    @Override
    public List<OtelBaggageEntry> provideAppdynamicsBaggages() {
        return baggageEntries;
    }

    @Override
    public boolean isMQType() {
        return isMQ;
    }
}
