/*
 * Base class for the interceptors whose begin and end hooks wrap tracked Kafka methods. The public
 * onMethodBegin and onMethodEnd wrap the subclass's tracked methods in catch-all blocks, and the
 * state returned at begin is handed back at end. Subclasses start a BT with
 * startBTWithTransactionName and end it with stopBTAndSendExitMetrics on the same thread. When a
 * subclass enables OpenTelemetry, an incoming span is created at start and the consumer span is
 * ended at stop.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

/**
 * Base of the Kafka interceptors. The agent's hooks call onMethodBegin and onMethodEnd around the
 * tracked Kafka method; what an interceptor throws is logged and never reaches the application.
 */
public abstract class AKafkaEntryExitInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger(AKafkaEntryExitInterceptor.class);

    protected final OtelSdk otelSdk;
    private final TransactionMonitoringService tms;

    protected AKafkaEntryExitInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms,
          IConfigManager configManager, NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
        // Holds whichever SDK AgentModule chose, so span calls on it do nothing when tracing is
        // off.
        this.otelSdk = args.getOtelSdk();
        this.tms = tms;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
          int transformationId) {
        // Catches Throwable, Errors included, so nothing from the interceptor reaches the
        // instrumented method; end then receives null as its state.
        try {
            return onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } catch (Throwable t) {
            logger.error(getName() + " failed on begin of " + className + "." + methodName, t);
            return null;
        }
    }

    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
          Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A subclass returning false skips end processing entirely. This check runs outside the
        // try, so only the advice's suppression covers it.
        if (!shouldCallOnMethodEnd()) {
            return;
        }
        try {
            onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                    transformationId);
        } catch (Throwable t) {
            logger.error(getName() + " failed on end of " + className + "." + methodName, t);
        }
    }

    /**
     * Its return value becomes the state given to onMethodEndTracked for the same call.
     */
    public abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
          Object[] paramValues, int transformationId);

    public abstract void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
          Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId);

    /**
     * Must equal the ordinal of the interceptor's FastInterceptorClassRegistry Id, since register
     * indexes the array by it.
     */
    public abstract int getInterceptorId();

    public abstract String getName();

    public abstract String getDescription();

    protected abstract void propagateTransactionContext(Object invokedObject, String className, String methodName,
          Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
          int transformationId);

    protected abstract void propagateTraceContext(Object invokedObject, Object[] paramValues,
          Throwable thrownException, Object returnValue, TraceContext traceContext);

    /**
     * True by default, so every begin has a matching end unless a subclass opts out.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * False by default. When true, BT start and stop also create and end spans, and the parent is
     * read through provideAppdynamicsPropagator.
     */
    public boolean isOpenTelemetrySupportedForFramework() {
        return false;
    }

    /**
     * Passed as the provider's messaging flag when the incoming span is created.
     */
    protected boolean isFrameworkMQ() {
        return false;
    }

    /**
     * Null by default, meaning no attributes; the start path passes a null exit call because an
     * entry has none.
     */
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues,
          CurrentExitCall currentExitCall) {
        return null;
    }

    /**
     * Null by default; the incoming span reads its parent context through whatever this returns.
     */
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues,
          Object returnValue) {
        return null;
    }

    /**
     * The label of the exit call reported with the BT; none by default.
     */
    protected String[] getParamValuesForExitCall(Object invokedObject, String tName) {
        // An empty array shows as [] in the BT end log line.
        return new String[0];
    }

    /**
     * Starts the thread's BT and, where the framework supports OpenTelemetry, its incoming span,
     * child of the trace context the propagator reads.
     */
    protected void startBTWithTransactionName(Object invokedObject, Object[] paramValues, Object returnValue,
          String transactionName, String entryPointName, String correlationHeader, TopicPartition topicPartition) {
        // The BT starts before the span, so it is recorded even if span creation fails.
        tms.startBT(transactionName, entryPointName, correlationHeader, topicPartition);
        if (isOpenTelemetrySupportedForFramework()) {
            // The transaction name also serves as the span name; the null argument is the baggage.
            otelSdk.createIncomingSpan(otelSdk.createOtelTraceContextProvider(transactionName,
                    provideAppdynamicsPropagator(invokedObject, paramValues, returnValue),
                    provideAppdynamicsSpanAttributes(invokedObject, paramValues, null), null, isFrameworkMQ()));
        }
    }

    /**
     * Ends the thread's BT, reporting it with its exit call, and the span its start made.
     */
    protected void stopBTAndSendExitMetrics(Object invokedObject, String className, String methodName,
          Object[] paramValues, int transformationId) {
        // The span is ended before the BT, the reverse of the order used at start.
        if (isOpenTelemetrySupportedForFramework()) {
            otelSdk.endConsumerSpan();
        }
        // className arrives as tName; through the advice it is the runtime class name of the
        // invoked object.
        tms.endBT(getParamValuesForExitCall(invokedObject, className));
    }
}
