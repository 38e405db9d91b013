/*
 * Adapts an OpenTelemetry Context to the bridge's OtelContext by delegating get and with to the
 * wrapped context.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelContext;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.ContextKey;

/**
 * An OpenTelemetry context behind the bridge's type; it is a Context itself, so it can be
 * extracted into and made current.
 */
public final class AppdynamicsTraceContext implements OtelContext, Context {
    private final Context context;

    public AppdynamicsTraceContext(Context context) {
        this.context = context;
    }

    @Override
    public <V> V get(ContextKey<V> key) {
        return context.get(key);
    }

    @Override
    public <V> Context with(ContextKey<V> key, V value) {
        // Returns the wrapped context's new Context rather than an AppdynamicsTraceContext, so the
        // result no longer has the bridge type.
        return context.with(key, value);
    }
}
