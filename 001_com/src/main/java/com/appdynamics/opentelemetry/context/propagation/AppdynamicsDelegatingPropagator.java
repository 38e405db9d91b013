/*
 * Adapts an OtelPropagator to OpenTelemetry's getter and setter by forwarding each call to it. The
 * carrier argument the library passes is never read, so each instance serves only the carrier its
 * own propagator wraps.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelPropagator;

import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

/**
 * Lets OpenTelemetry's propagators read and write a carrier through its OtelPropagator.
 */
public class AppdynamicsDelegatingPropagator implements TextMapGetter<Object>, TextMapSetter<Object> {
    private final OtelPropagator otelPropagator;

    public AppdynamicsDelegatingPropagator(OtelPropagator otelPropagator) {
        this.otelPropagator = otelPropagator;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return otelPropagator.keys();
    }

    @Override
    public String get(Object carrier, String key) {
        // Null when the header is absent, as OtelPropagator's contract states.
        return otelPropagator.get(key);
    }

    @Override
    public void set(Object carrier, String key, String value) {
        otelPropagator.set(key, value);
    }
}
