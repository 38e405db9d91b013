/*
 * Wraps an OpenTelemetry span together with the kind it was made as and a propagated flag. Its
 * methods forward attributes, baggage, exceptions and error status to the wrapped span. Lombok's
 * @Getter exposes span, spanKind and the flag.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelSpan;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;

import lombok.Getter;

/**
 * An OpenTelemetry span with the kind it was made as, so that only an end of that kind ends it.
 */
@Getter
public class AppdynamicsSpan implements OtelSpan {
    private final Span span;
    private final SpanKind spanKind;
    /**
     * False until setSpanPropagated is called, and plainly mutable with no synchronization.
     */
    private boolean spanPropagated;

    public AppdynamicsSpan(Span span, SpanKind spanKind) {
        this.span = span;
        this.spanKind = spanKind;
    }

    public void setAttribute(String key, String value) {
        span.setAttribute(key, value);
    }

    /**
     * The entry is set on the span as an attribute of the same key.
     */
    public void addBaggage(OtelBaggageEntry baggageEntry) {
        span.setAttribute(baggageEntry.getKey(), baggageEntry.getValue());
    }

    public void recordSpanError(Throwable throwable) {
        // Adds an exception event only; the span's status stays unchanged until setSpanErrorStatus
        // is called.
        span.recordException(throwable);
    }

    public void setSpanErrorStatus(String errorDesc) {
        span.setStatus(StatusCode.ERROR, errorDesc);
    }

    @Override
    public void setSpanPropagated(boolean spanPropagated) {
        this.spanPropagated = spanPropagated;
    }

    @Override
    public String toString() {
        // Prints the span context, which carries the trace and span ids, rather than the span
        // object.
        return "AppdynamicsSpan{kind=" + spanKind + ", context=" + span.getSpanContext() + ", propagated=" + spanPropagated + "}";
    }
}
