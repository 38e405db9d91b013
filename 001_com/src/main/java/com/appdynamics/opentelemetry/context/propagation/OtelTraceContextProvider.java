/*
 * Supplies every input a span is built from, so the SDK can build spans for any interceptor
 * without knowing its framework.
 */
package com.appdynamics.opentelemetry.context.propagation;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import java.util.List;

/**
 * What a span is made from: its name, its carrier, its attributes and baggage, and whether it is
 * a messaging span.
 */
public interface OtelTraceContextProvider {
    String provideSpanName();

    OtelPropagator provideAppdynamicsPropagator();

    List<OtelSpanAttribute> provideAppdynamicsSpanAttributes();

    List<OtelBaggageEntry> provideAppdynamicsBaggages();

    /**
     * In the Kafka interceptors this comes from isFrameworkMQ when the incoming span is created.
     */
    boolean isMQType();
}
