/*
 * Connects agent instrumentation to an autoconfigured OpenTelemetry SDK. Incoming carriers produce
 * server or consumer spans, and outgoing calls produce client or producer spans whose trace
 * context and W3C baggage are injected back into the carrier. Every created span is pushed onto a
 * per-thread stack in AppdynamicsSpanThreadLocal. The top of that stack is the parent for the next
 * span, the target of error recording, and the only span the end methods act on, and only when its
 * kind matches. Callers should therefore pair each create call with the matching end call on the
 * same thread. Log records go through a separate logger provider and carry exception details and
 * the current business transaction identifiers.
 */
package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsDelegatingPropagator;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsTraceContextProvider;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.appdynamics.opentelemetry.metrics.GarbageCollector;
import com.appdynamics.opentelemetry.metrics.MemoryPools;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggage;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggageEntry;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpanAttribute;
import com.appdynamics.opentelemetry.sdk.AppdynamicsTraceContext;
import com.appdynamics.opentelemetry.util.AppdynamicsSpanThreadLocal;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageBuilder;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.logs.LogRecordBuilder;
import io.opentelemetry.api.logs.Severity;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.exporter.otlp.logs.OtlpGrpcLogRecordExporter;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;
import io.opentelemetry.sdk.logs.LogRecordProcessor;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor;
import io.opentelemetry.semconv.trace.attributes.SemanticAttributes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.NoSuchElementException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the SDK objects built once in the constructor, and shares the per-thread span stack
 * through static helper calls rather than instance state.
 */
@Singleton
public final class AppdynamicsOtelSDK implements OtelSdk {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.AppdynamicsOtelSDK");
    private static final String LOG_PREFIX = "AppD OpenTelemetry Java Agent: ";
    public static final String TRACER_NAME = "Appdynamics";
    public static final String TRACER_VERSION = "1.0.0";
    /**
     * Shared wrapper around the library's empty baggage, returned by emptyBaggage so callers get a
     * non-null value without allocating.
     */
    public static final OtelBaggage EMPTY_BAGGAGE = new AppdynamicsBaggage(Baggage.empty());
    /**
     * Kept for its configured text map propagators, which extractParentContext and propagateSpan
     * use to read and write trace headers.
     */
    private final OpenTelemetry openTelemetrySdk;
    private final Tracer tracer;
    /**
     * Built separately from the autoconfigured SDK so log records are batched to an OTLP gRPC
     * exporter with the same resource as spans.
     */
    private final SdkLoggerProvider sdkLoggerProvider;

    @Inject
    public AppdynamicsOtelSDK() {
        // Autoconfiguration reads SDK settings from the environment and system properties, so any
        // configuration failure surfaces from this constructor.
        AutoConfiguredOpenTelemetrySdk sdk = AutoConfiguredOpenTelemetrySdk.builder().build();
        tracer = sdk.getOpenTelemetrySdk().getTracer(TRACER_NAME, TRACER_VERSION);
        openTelemetrySdk = sdk.getOpenTelemetrySdk();
        GarbageCollector.registerObservers();
        MemoryPools.registerObservers();

        // Configure the logger provider builder with an exporter and resource attributes
        OtlpGrpcLogRecordExporter logExporter = OtlpGrpcLogRecordExporter.getDefault();
        LogRecordProcessor logProcessor = BatchLogRecordProcessor.builder(logExporter).build();

        // Reusing the autoconfigured resource makes log records carry the same resource attributes
        // as the traces.
        sdkLoggerProvider = SdkLoggerProvider.builder()
                .setResource(sdk.getResource())
                .addLogRecordProcessor(logProcessor)
                .build();
        logger.info("OT SDK discovered resource " + sdk.getResource());
    }

    /**
     * Emits a log record through the SDK logger provider.
     *
     * @param loggerName logger name
     * @param level log level
     * @param message log message
     * @param throwable error throwable
     */
    @Override
    public void pushLogRecord(String loggerName, String level, String message, Throwable throwable) {
        // A logger is looked up by name on every call, so records from different callers keep
        // their own instrumentation scope.
        LogRecordBuilder logRecord = sdkLoggerProvider.loggerBuilder(loggerName).build().logRecordBuilder();
        // Level text that matches none of the known names maps to FATAL in levelToSeverity.
        logRecord.setSeverity(levelToSeverity(level));
        logRecord.setBody(message);
        final AttributesBuilder attributes = Attributes.builder();
        if (throwable != null) {
            attributes.put(SemanticAttributes.EXCEPTION_TYPE, throwable.getClass().getName());
            attributes.put(SemanticAttributes.EXCEPTION_MESSAGE, throwable.getMessage());
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            attributes.put(SemanticAttributes.EXCEPTION_STACKTRACE, writer.toString());
        }
        // The business transaction id and request GUID are appended to every record, so this path
        // always queries the transaction monitor.
        attributes.putAll(getTransactionAttributes());
        logRecord.setAllAttributes(attributes.build());
        // Using the current context links the record to whatever span is current on this thread,
        // if there is one.
        logRecord.setContext(Context.current());
        logRecord.emit();
        logPushLogRecord();
    }

    /**
     * Reads the current transaction from the agent's monitor. When no business transaction is
     * bound, the id attribute is the text "-1", and the GUID is stored exactly as returned.
     */
    private Attributes getTransactionAttributes() {
        final AttributesBuilder attributes = Attributes.builder();
        final IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        final ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        final AgentBusinessTransaction bt = ctc.getTransaction();
        attributes.put("appd.bt.id", bt != null ? String.valueOf(bt.getId()) : "-1");
        attributes.put("appd.request.guid", ctc.getRequestGUID());
        return attributes.build();
    }

    /**
     * Matching ignores case, so "warn" gives WARN. Any other text, for example "SEVERE", falls
     * through to FATAL.
     */
    private Severity levelToSeverity(String level) {
        if (StringOperations.eqIgnoresCase("INFO", level)) {
            return Severity.INFO;
        } else if (StringOperations.eqIgnoresCase("DEBUG", level)) {
            return Severity.DEBUG;
        } else if (StringOperations.eqIgnoresCase("WARN", level)) {
            return Severity.WARN;
        } else if (StringOperations.eqIgnoresCase("ERROR", level)) {
            return Severity.ERROR;
        } else if (StringOperations.eqIgnoresCase("TRACE", level)) {
            return Severity.TRACE;
        } else {
            return Severity.FATAL;
        }
    }

    /**
     * The debug check skips the string concatenation when debug logging is off.
     */
    private void logPushLogRecord() {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "pushing log record..");
        }
    }

    private void logPushSpan(AppdynamicsSpan span) {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "pushing span=" + span);
        }
    }

    private void logPopSpan(AppdynamicsSpan span) {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "popped span=" + span);
        }
    }

    /**
     * Once pushed, the span is the top of this thread's stack, so peekSpan returns it as the
     * parent for later spans and as the target of error calls.
     */
    private void pushSpan(AppdynamicsSpan span) {
        logPushSpan(span);
        AppdynamicsSpanThreadLocal.pushSpan(span);
    }

    /**
     * Removes the top span from this thread's stack. endSpan treats a NoSuchElementException on
     * this path as an attempt to end a span that does not exist.
     */
    @Override
    public AppdynamicsSpan popSpan() {
        logger.debugParams("{} popping span...", new Object[]{LOG_PREFIX});
        AppdynamicsSpan span = AppdynamicsSpanThreadLocal.popSpan();
        logPopSpan(span);
        return span;
    }

    /**
     * Returns the top span without removing it. Callers treat null as meaning no span is in
     * progress on this thread.
     */
    @Override
    public AppdynamicsSpan peekSpan() {
        logger.debugParams("{} peeking span...", new Object[]{LOG_PREFIX});
        return AppdynamicsSpanThreadLocal.peek();
    }

    /**
     * Always extracts the remote parent context and baggage from the carrier. If a span is already
     * on this thread's stack, that span becomes the parent and only the baggage from the carrier
     * is used. Otherwise the extracted context is made current so the remote parent is picked up.
     * MQ providers yield CONSUMER, the rest SERVER. A null provider returns NoOpSpan and pushes
     * nothing.
     */
    @Override
    public OtelSpan createIncomingSpan(OtelTraceContextProvider traceContextProvider) {
        if (traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + traceContextProvider);
            return NoOpSpan.INSTANCE;
        }

        final OtelPropagator otelPropagator = traceContextProvider.provideAppdynamicsPropagator();
        // extractParentContext always returns an AppdynamicsTraceContext, which is why
        // extractBaggage accepts it and the cast in the else branch holds.
        final OtelContext otelContext = extractParentContext(otelPropagator);
        final OtelBaggage otelBaggage = extractBaggage(otelContext, otelPropagator);
        final SpanKind spanKind = traceContextProvider.isMQType() ? SpanKind.CONSUMER : SpanKind.SERVER;

        final AppdynamicsSpan inProcessSpan = peekSpan();
        if (inProcessSpan != null) {
            final Span parentSpan = inProcessSpan.getSpan();  // in-process span
            final Span incomingSpan = tracer.spanBuilder(traceContextProvider.provideSpanName())
                    .setSpanKind(spanKind)
                    .setParent(Context.current().with(parentSpan))
                    .startSpan();
            final AppdynamicsSpan span = new AppdynamicsSpan(incomingSpan, spanKind);
            putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
            putBaggageInSpan(otelBaggage, span);
            pushSpan(span);
            return span;
        } else {
            // create scope to have scoped context, following context.with() calls can have their proper scope
            try (final Scope scope = ((AppdynamicsTraceContext)otelContext).makeCurrent()) {
                final Span incomingSpan = tracer.spanBuilder(traceContextProvider.provideSpanName())
                        .setSpanKind(spanKind)
                        .startSpan();
                final AppdynamicsSpan span = new AppdynamicsSpan(incomingSpan, spanKind);
                putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
                putBaggageInSpan(otelBaggage, span);
                pushSpan(span);
                return span;
            }
        }
    }

    /**
     * Null or foreign baggage is ignored. Each entry is copied onto the span as a new entry with
     * the same key and value.
     */
    private void putBaggageInSpan(OtelBaggage otelBaggage, AppdynamicsSpan span) {
        if (!(otelBaggage instanceof AppdynamicsBaggage)) {
            return;
        }
        final AppdynamicsBaggage appdynamicsBaggage = (AppdynamicsBaggage) otelBaggage;
        appdynamicsBaggage.forEach((k, v) -> span.addBaggage(new AppdynamicsBaggageEntry(k, v.getValue())));
    }

    /**
     * Keys and values are converted with toString before being set. A null list adds nothing.
     */
    public void putAttributesInSpan(List<OtelSpanAttribute> spanAttributes, AppdynamicsSpan span, SpanKind spanKind) {
        if (spanAttributes != null) {
            for (final OtelSpanAttribute spanAttribute : spanAttributes) {
                span.setAttribute(spanAttribute.getKey().toString(), spanAttribute.getValue().toString());
            }
        }
    }

    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    /**
     * Returns null, not empty baggage, when the context is of another type. Otherwise the W3C
     * baggage header is read from the carrier on top of the given context, and a carrier without
     * that header yields empty baggage.
     */
    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        if (!(otelContext instanceof AppdynamicsTraceContext)) {
            logger.debugParams("Baggage cannot be extracted.  OtelContext is invalid.", new Object[0]);
            return null;
        }

        final W3CBaggagePropagator w3CBaggagePropagator = W3CBaggagePropagator.getInstance();
        final Object carrier = otelPropagator.getCarrier();
        // Adapts the agent propagator to the getter interface the library propagators call to read
        // carrier fields.
        AppdynamicsDelegatingPropagator getter = new AppdynamicsDelegatingPropagator(otelPropagator);
        Context baggageContext = w3CBaggagePropagator.extract((AppdynamicsTraceContext) otelContext, carrier, getter);
        Baggage baggage = Baggage.fromContext(baggageContext);
        return new AppdynamicsBaggage(baggage);
    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        final TextMapPropagator textMapPropagator = openTelemetrySdk.getPropagators().getTextMapPropagator();
        final Object carrier = otelPropagator.getCarrier();
        Context parentContext = textMapPropagator.extract(Context.current(), carrier, new AppdynamicsDelegatingPropagator(otelPropagator));
        return new AppdynamicsTraceContext(parentContext);
    }

    @Override
    public OtelSpan createOutgoingSpan(OtelTraceContextProvider traceContextProvider, OtelSpan parentSpan) {
        if (traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + traceContextProvider);
            return NoOpSpan.INSTANCE;
        }

        final Context parentContext = getParentContext(parentSpan);
        final SpanKind spanKind = traceContextProvider.isMQType() ? SpanKind.PRODUCER : SpanKind.CLIENT;
        return createOutgoingSpanInternal(traceContextProvider, parentContext, spanKind);
    }

    /**
     * Headers are injected into the carrier before the span is pushed. The span is still pushed
     * and returned if propagation reports failure, and callers see that through its propagated
     * flag.
     */
    private OtelSpan createOutgoingSpanInternal(OtelTraceContextProvider traceContextProvider, Context parentContext, SpanKind spanKind) {
        final String spanName = traceContextProvider.provideSpanName();
        final SpanBuilder spanBuilder = tracer.spanBuilder(spanName)
                .setSpanKind(spanKind);
        // When no parent was found, the builder falls back to the current context, as the library
        // does by default.
        if (parentContext != null) {
            spanBuilder.setParent(parentContext);
        }

        final Span currentSpan = spanBuilder.startSpan();
        final AppdynamicsSpan span = new AppdynamicsSpan(currentSpan, spanKind);
        putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
        propagateSpanAndBaggage(span, traceContextProvider.provideAppdynamicsPropagator(), traceContextProvider.provideAppdynamicsBaggages());
        pushSpan(span);
        return span;
    }

    /**
     * Uses the passed span, or else the top of the stack. For example, a NoOpSpan parent or an
     * empty stack gives null, and the builder then uses the current context.
     */
    private Context getParentContext(OtelSpan parentSpan) {
        final Context parentContext;
        if (parentSpan == null) {
            parentSpan = peekSpan();
        }

        if (parentSpan instanceof AppdynamicsSpan) {
            final Span parentSp = ((AppdynamicsSpan) parentSpan).getSpan();
            parentContext = Context.current().with(parentSp);
        } else {
            parentContext = null;
        }
        return parentContext;
    }

    @Override
    public void propagateSpanAndBaggage(OtelSpan span, OtelPropagator propagator, List<OtelBaggageEntry> baggageEntries) {
        if (!(span instanceof  AppdynamicsSpan) || propagator == null || propagator.getCarrier() == null) {
            span.setSpanPropagated(false);
            return;
        }

        Span currentSpan = ((AppdynamicsSpan) span).getSpan();
        try {
            // create scope and use it for propagation
            try (final Scope scope = currentSpan.makeCurrent()) {
                // Inside the scope the current context holds currentSpan, so this injects the
                // span's own identifiers.
                propagateSpan(Context.current(), propagator);
                // Baggage uses a separate W3C propagator, so it is written even if the configured
                // propagators do not include baggage.
                propagateBaggage(propagator, baggageEntries);
                span.setSpanPropagated(true);
            }
        } catch (Exception t) {
            logger.error("Error during client span creation: ", t);
        }
    }

    private void propagateSpan(Context context, OtelPropagator propagator) {
        final TextMapPropagator textMapPropagator = openTelemetrySdk.getPropagators().getTextMapPropagator();
        final Object carrier = propagator.getCarrier();
        textMapPropagator.inject(context, carrier, new AppdynamicsDelegatingPropagator(propagator));
    }

    private void propagateBaggage(OtelPropagator propagator, List<OtelBaggageEntry> baggageEntries) {
        // Null or empty entries inject whatever baggage the current context already holds.
        // Otherwise only the given entries are sent.
        Context context = createBaggageContext(baggageEntries);
        final TextMapPropagator textMapPropagator = W3CBaggagePropagator.getInstance();
        final Object carrier = propagator.getCarrier();
        textMapPropagator.inject(context, carrier, new AppdynamicsDelegatingPropagator(propagator));
    }

    @Override
    public void endServerSpan() {
        endSpan(SpanKind.SERVER);
    }

    @Override
    public void endProducerSpan() {
        endSpan(SpanKind.PRODUCER);
    }

    @Override
    public void endClientSpan() {
        endSpan(SpanKind.CLIENT);
    }

    @Override
    public void endConsumerSpan() {
        endSpan(SpanKind.CONSUMER);
    }

    /**
     * Acts only when the top span has the requested kind. For example, endClientSpan with a SERVER
     * span on top leaves the stack untouched. With an empty stack, peek returns null and the pop
     * still runs, and a NoSuchElementException from it is logged at debug level.
     */
    private void endSpan(SpanKind spanKind) {
        try {
            AppdynamicsSpan currentSpan = peekSpan();
            if (currentSpan != null) {
                final SpanKind currentSpanKind = currentSpan.getSpanKind();
                if (currentSpanKind != spanKind) {
                    logger.debugParams("Not ending {} span when endSpan for {} is called", new Object[]{currentSpanKind, spanKind});
                    return;
                }
            }

            // The span is popped before it is ended, so it leaves the stack even if ending it
            // throws.
            popSpan();
            // The instanceof check also filters out the null returned for an empty stack.
            if (currentSpan instanceof AppdynamicsSpan) {
                currentSpan.getSpan().end();
            }
        } catch (NoSuchElementException e) {
            logger.debug(LOG_PREFIX + "Unexpected ending of an non-existing span.");
        }
    }

    /**
     * A new builder starts empty, so the returned context replaces any baggage already current.
     * For example, the entries ("tenant","a") yield only tenant=a in the header, and a repeated
     * key keeps the later value.
     */
    private Context createBaggageContext(List<OtelBaggageEntry> baggageEntries) {
        if (baggageEntries == null || baggageEntries.isEmpty()) {
            return Context.current();
        }

        final BaggageBuilder builder = Baggage.builder();
        for (final OtelBaggageEntry entry : baggageEntries) {
            builder.put(entry.getKey(), entry.getValue());
        }
        return Context.current().with(builder.build());
    }

    /**
     * The three overloads differ only in which optional parts, baggage entries and the MQ flag,
     * they pass to the provider.
     */
    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes);
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes,
                                                                   List<OtelBaggageEntry> baggageEntries) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes, baggageEntries);
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName,
                                                                   OtelPropagator propagator,
                                                                   List<OtelSpanAttribute> attributes,
                                                                   List<OtelBaggageEntry> baggageEntries,
                                                                   boolean isMQ) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes, baggageEntries, isMQ);
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        // replace null with empty string
        final String notNullValue = value != null ? value : "";
        // Because the value is never null, the toString calls in putAttributesInSpan cannot fail
        // on it. The key is passed through as given.
        return new AppdynamicsSpanAttribute(key, notNullValue);
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        return new AppdynamicsBaggageEntry(key, value);
    }

    /**
     * Only the top span of this thread is marked. With an empty stack the call does nothing.
     */
    @Override
    public void recordSpanError(Throwable throwable) {
        AppdynamicsSpan span = peekSpan();
        if (span != null) {
            span.recordSpanError(throwable);
            logger.debugParams("{} setting span error status, desc: {}", new Object[]{LOG_PREFIX, throwable});
        }
    }

    /**
     * Same top-of-stack rule as recordSpanError. Nothing changes when no span is in progress.
     */
    @Override
    public void setSpanErrorStatus(String errorDesc) {
        AppdynamicsSpan span = peekSpan();
        if (span != null) {
            span.setSpanErrorStatus(errorDesc);
            logger.debugParams("{} setting span error status, desc: {}", new Object[]{LOG_PREFIX, errorDesc});
        }
    }
}
