package com.appdynamics.opentelemetry.api;

import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;

import java.util.List;

/**
 * Bridge to the OpenTelemetry SDK. Spans are kept on a stack: peekSpan reads the top entry and
 * leaves it in place, while popSpan removes it. The endXxxSpan methods each close the span of one
 * kind (server, client, producer or consumer).
 */
public interface OtelSdk {

    /**
     * Peek span.
     *
     * @return the otel span on top.
     */
    OtelSpan peekSpan();

    /**
     * Pop span from the stack
     *
     * @return the pop otel span
     */
    OtelSpan popSpan();

    /**
     * Ends the server span.
     */
    void endServerSpan();

    /**
     * Ends the client span.
     */
    void endClientSpan();

    /**
     * Ends the producer span.
     */
    void endProducerSpan();

    /**
     * Ends the consumer span.
     */
    void endConsumerSpan();

    /**
     * Extract parent context from headers.
     *
     * @param otelPropagator the Otel Propagator.
     * @return the otel context.
     */
    OtelContext extractParentContext(OtelPropagator otelPropagator);


    /**
     * Returns baggage with no entries. It can be used as a starting value when nothing has been
     * extracted.
     */
    OtelBaggage emptyBaggage();

    /**
     * Propagate span from client to server.
     *
     * @param otelSpan       the otel span
     * @param otelPropagator the otel propagator.
     * @param baggageEntries the baggage entries to propagate.
     */
    void propagateSpanAndBaggage(OtelSpan otelSpan, OtelPropagator otelPropagator, List<OtelBaggageEntry> baggageEntries);

    /**
     * Reads baggage from the given context through the given propagator. It is the counterpart of
     * propagateSpanAndBaggage on the receiving side.
     */
    OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator);

    /**
     * Create Otel Trace Context Provider.
     *
     * @param exitCallName   the exit Call Provider.
     * @param otelPropagator the otel Propagator
     * @param attributes     the attributes you want to add.
     * @return the Otel Trace Context Provider.
     */
    OtelTraceContextProvider createOtelTraceContextProvider(String exitCallName, OtelPropagator otelPropagator, List<OtelSpanAttribute> attributes);

    /**
     * Same as the three-argument form, with baggage entries added for the provider to carry.
     */
    OtelTraceContextProvider createOtelTraceContextProvider(String exitCallName, OtelPropagator otelPropagator, List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> otelBaggageEntryList);

    /**
     * Same as the four-argument form, with an isMQ flag added: the spans are then messaging spans
     * (CONSUMER, PRODUCER). Callers pick the overload that matches the arguments they have.
     */
    OtelTraceContextProvider createOtelTraceContextProvider(String exitCallName, OtelPropagator otelPropagator, List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> otelBaggageEntryList, boolean isMQ);

    /**
     * Create Otel Span Attribute.
     *
     * @param key   the attribute key
     * @param value the attribute value
     * @return the otel span attribute
     */
    OtelSpanAttribute createOtelSpanAttribute(String key, String value);

    /**
     * Create Span Baggage Entry.
     *
     * @param key   the baggage key
     * @param value the baggage value
     * @return the otel baggage entry
     */
    OtelBaggageEntry createOtelBaggageEntry(String key, String value);

    /**
     * Record error to the span.
     *
     * @param throwable the throwable
     */
    void recordSpanError(Throwable throwable);

    /**
     * Set span error status.
     *
     * @param error the error description
     */
    void setSpanErrorStatus(String error);


    /**
     * Create Outgoing Span.
     *
     * @param otelTraceContextProvider the context provider.
     * @param requestSpan              the parent span.
     * @return the new created span.
     */
    OtelSpan createOutgoingSpan(OtelTraceContextProvider otelTraceContextProvider, OtelSpan requestSpan);

    /**
     * Create Incoming Span.
     *
     * @param otelTraceContextProvider the context provider
     * @return the new created span.
     */
    OtelSpan createIncomingSpan(OtelTraceContextProvider otelTraceContextProvider);

    /**
     * Pushes a log record as an Otel log record.
     *
     * @param loggerName : The String representing the logger name
     * @param level : The String representing the log level of the log record
     * @param message: The log message
     * @param throwable : Exception, if any
     */
    void pushLogRecord(String loggerName, String level, String message, Throwable throwable);
}
