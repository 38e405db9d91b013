/*
 * Singleton that discards every call, so callers can hold a span without null checks when no real
 * span exists.
 */
package com.appdynamics.opentelemetry.api;

/**
 * The span handed out when OpenTelemetry is off or a span cannot be made; it does nothing.
 */
public final class NoOpSpan implements OtelSpan {
    public static final NoOpSpan INSTANCE = new NoOpSpan();

    private NoOpSpan() {}

    @Override
    public void setSpanPropagated(boolean spanPropagated) {
    }
}
