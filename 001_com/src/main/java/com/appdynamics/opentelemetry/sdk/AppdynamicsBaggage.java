/*
 * Wraps OpenTelemetry Baggage so it can pass through the bridge API as an OtelBaggage, exposing
 * only iteration.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggage;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageEntry;

import java.util.function.BiConsumer;

/**
 * OpenTelemetry baggage behind the bridge's type.
 */
public class AppdynamicsBaggage implements OtelBaggage {
    private final Baggage baggage;

    public AppdynamicsBaggage(Baggage baggage) {
        this.baggage = baggage;
    }

    /**
     * Visits each entry with its key, delegating directly to the wrapped baggage.
     */
    public void forEach(BiConsumer<? super String, ? super BaggageEntry> consumer) {
        baggage.forEach(consumer);
    }
}
