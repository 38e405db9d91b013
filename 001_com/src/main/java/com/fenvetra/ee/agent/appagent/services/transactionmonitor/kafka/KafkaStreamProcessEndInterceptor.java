/*
 * Stops the business transaction for a Kafka Streams record when processing of that record ends.
 * The begin hook does nothing. On end it reads the field "record" from the invoked object by
 * reflection and returns early when internal streams topics are disabled and that record's topic
 * is internal. Otherwise it calls stopBTAndSendExitMetrics, and the exit call's parameter values
 * are that same record's topic. KafkaStreamProcessStartInterceptor applies the same internal-topic
 * test when starting transactions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

public class KafkaStreamProcessEndInterceptor extends AKafkaEntryExitInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" +  KafkaStreamProcessEndInterceptor.class.getSimpleName());
    private static final String NAME = "com.fenvetra." + KafkaStreamProcessEndInterceptor.class.getSimpleName();
    private static final String DESC = "entry.kafka." + KafkaStreamProcessEndInterceptor.class.getSimpleName();
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaStreamProcessEndInterceptor.ordinal();

    /**
     * Shared with the start interceptor, so both sides read the same internal-topic setting.
     */
    private final KafkaStreamsConfiguration kafkaStreamsConfiguration;

    @Inject
    protected KafkaStreamProcessEndInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms,
          IConfigManager configManager, NetvizSocketEntryRegistry netvizSocketEntryRegistry,
          KafkaStreamsConfiguration kafkaStreamsConfiguration) {
        super(args, tms, configManager, netvizSocketEntryRegistry);
        this.kafkaStreamsConfiguration = kafkaStreamsConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
          Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
          Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // The setting is checked first, so the record is read by reflection only when internal
        // topics are disabled.
        if (kafkaStreamsConfiguration.isKafkaStreamsInternalTopicsDisabled()
              && KafkaIntrospector.isInternalStreamsTopic(getTopic(getStreamRecord(invokedObject)))) {
            return;
        }

        // Runs whether or not the processing method threw.
        stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
          Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
          int transformationId) {
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
          Object returnValue, TraceContext traceContext) {
    }

    private String getTopic(Object kafkaRecord) {
        return KafkaIntrospector.getTopicForProducer(kafkaRecord, logger);
    }

    /**
     * Reads the record field again on each call and returns a one-element array holding its topic.
     */
    @Override
    protected String[] getParamValuesForExitCall(Object invokedObject, String tName) {
        return new String[]{getTopic(getStreamRecord(invokedObject))};
    }

    private String getCorrelationHeader(Object returnValue) {
        return KafkaIntrospector.getHeader(returnValue, "singularityheader", logger);
    }

    /**
     * Returns null when the field cannot be read; a failure is logged only when it is not marked
     * as cached.
     */
    private Object getStreamRecord(Object invokedObject) {
        try {
            return ReflectionUtility.getField(invokedObject, "record");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error fetching Record processed by Stream");
            }
        }

        return null;
    }
}
