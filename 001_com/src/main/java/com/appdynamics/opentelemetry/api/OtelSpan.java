package com.appdynamics.opentelemetry.api;

/**
 * A span created through the OtelSdk.
 */
public interface OtelSpan {

    /**
     * Records whether the span's context was written into an outgoing carrier.
     */
    void setSpanPropagated(boolean spanPropagated);
}
