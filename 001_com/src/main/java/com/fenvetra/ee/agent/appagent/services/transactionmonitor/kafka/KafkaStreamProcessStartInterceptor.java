/*
 * Starts a business transaction for each record that a Kafka Streams processing call returns. The
 * begin hook does nothing. On end, when the stream marker is enabled and a record was returned, it
 * skips internal streams topics if they are disabled by configuration. Otherwise it starts a
 * transaction named after the stream application, with the correlation header taken from the
 * record. Unlike the iterator interceptor, it attaches no topic or partition.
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

import javax.inject.Inject;

public class KafkaStreamProcessStartInterceptor extends AKafkaEntryExitInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" +  KafkaStreamProcessStartInterceptor.class.getSimpleName());
    private static final String NAME = "com.fenvetra." + KafkaStreamProcessStartInterceptor.class.getSimpleName();
    private static final String DESC = "entry.kafka." + KafkaStreamProcessStartInterceptor.class.getSimpleName();
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaStreamProcessStartInterceptor.ordinal();

    /**
     * Must agree with KafkaStreamProcessEndInterceptor, which reads the same setting when deciding
     * whether to stop.
     */
    private final KafkaStreamsConfiguration kafkaStreamsConfiguration;

    @Inject
    protected KafkaStreamProcessStartInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms,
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

        // A null return value means no record was produced, so nothing is started.
        if (KafkaIntrospector.getStreamMarkerEnabled() && returnValue != null) {
            //Dont start a BT for kafka internal streams if disabled.
            if (kafkaStreamsConfiguration.isKafkaStreamsInternalTopicsDisabled()
                      && KafkaIntrospector.isInternalStreamsTopic(getTopic(returnValue))) {
                // The end interceptor applies the same test to the topic of the record it reads,
                // so records skipped here are also skipped there.
                return;
            }

            // Every record in one application gets the same transaction name whatever its topic;
            // for example, an application named "billing" that reads topics a and b yields two
            // transactions, both named "billing".
            String streamApplicationName = KafkaIntrospector.getStreamApplicationName();
            // paramValues are passed through unchanged, and the final argument is null, so no
            // TopicPartition is attached.
            startBTWithTransactionName(invokedObject, paramValues, returnValue,
                  streamApplicationName, streamApplicationName, getCorrelationHeader(returnValue), null);
        }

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

    /**
     * Reads the header named "singularityheader" from the returned record.
     */
    private String getCorrelationHeader(Object returnValue) {
        return KafkaIntrospector.getHeader(returnValue, "singularityheader", logger);
    }

    /**
     * Uses the producer-side topic helper on the record that was read here.
     */
    private String getTopic(Object kafkaRecord) {
        return KafkaIntrospector.getTopicForProducer(kafkaRecord, logger);
    }

}
