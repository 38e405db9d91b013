/*
 * Turns each Kafka consumer record that an iterator hands out into the entry of a business
 * transaction. It acts only on the two iterator classes in allowedClasses, and only while the
 * custom consumer marker is enabled. Before each iterator call it calls stopBTAndSendExitMetrics.
 * After the call it reads the topic and partition from the returned record and starts a
 * transaction named after the topic, carrying the record's correlation header. The OpenTelemetry
 * hooks build span attributes from that same record and wrap it in a propagator, while both
 * context-propagation hooks are left empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaIteratorInterceptor extends AKafkaEntryExitInterceptor implements KafkaConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka" +  KafkaIteratorInterceptor.class.getSimpleName());
    private static final String NAME = "com.fenvetra." + KafkaIteratorInterceptor.class.getSimpleName();
    private static final String DESC = "entry.kafka." + KafkaIteratorInterceptor.class.getSimpleName();
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaIteratorInterceptor.ordinal();

    /**
     * The runtime class name is compared exactly, so subclasses and any other iterator type never
     * match; the second entry is the name of a nested anonymous class.
     */
    private List<String> allowedClasses = Arrays.asList(
            "kafka.consumer.ConsumerIterator",
            "org.apache.kafka.clients.consumer.ConsumerRecords$ConcatenatedIterable$1"
    );

    @Inject
    public KafkaIteratorInterceptor(AFTEPConstructorArgs args, TransactionMonitoringService tms, IConfigManager configManager, NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
        super(args, tms, configManager, netvizSocketEntryRegistry);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The same two checks are repeated in onMethodEndTracked, so the begin and end hooks act
        // on the same calls unless the marker setting changes in between; invokedObject must not
        // be null here.
        if (KafkaIntrospector.getCustomConsumerMarkerEnabled() && allowedClasses.contains(invokedObject.getClass().getName())) {
            stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
       Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (KafkaIntrospector.getCustomConsumerMarkerEnabled() && allowedClasses.contains(invokedObject.getClass().getName())) {
            // partition is only read after both getters succeed, because any reflection failure
            // returns before it is used.
            String topicName = "";
            int partition;
            try {
                // The getters named topic and partition are called reflectively on the record the
                // iterator returned, so any record type with such no-argument methods is accepted.
                topicName = (String) ReflectionUtility.invokeSimpleGetter(returnValue, "topic");
                partition = (Integer) ReflectionUtility.invokeSimpleGetter(returnValue, "partition");
            } catch (ReflectionException e) {
                // Failures marked as cached are not logged again, and either way no transaction is
                // started.
                if (!e.isCached()) {
                    logger.error("unable to fetch topic name, hence returning", e);
                }
                return;
            }

            // A record without a topic name starts nothing, because the topic is the only source
            // of the transaction name.
            if (StringOperations.isEmpty(topicName)) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("no topic name found, returning");
                }
                return;
            }

            // The record is passed both as the sole parameter and as the return value, and the
            // topic fills both name arguments; for example, a record on topic "orders", partition
            // 3 starts a transaction named "orders" with TopicPartition(3, "orders").
            startBTWithTransactionName(invokedObject, new Object[]{returnValue}, returnValue,
                    topicName, topicName, getCorrelationHeader(returnValue),
                    new TopicPartition(partition, topicName));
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
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    /**
     * Returning true is required, because the transaction is started in onMethodEndTracked, not on
     * begin.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * Reads the header named "singularityheader" from the record; the result goes to
     * startBTWithTransactionName as the correlation header.
     */
    private String getCorrelationHeader(Object returnValue) {
        return KafkaIntrospector.getHeader(returnValue, "singularityheader", logger);
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    /**
     * Each optional attribute is added only when its lookup is non-null. For example, a record
     * with a null key, a value "x" and topic "orders" gets no message_key attribute, tombstone
     * "false" and destination "orders".
     */
    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(Object invokedObject, Object[] paramValues, CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> kafkaOtelSpanAttributes = new ArrayList<>();
        // The first parameter is taken as the record: onMethodEndTracked hands in the returned one.
        Object requestObject = paramValues[0];

        Object partition = KafkaIntrospector.getAttributeFromRecord(requestObject,"partition", logger);
        if (Objects.nonNull(partition)) {
            kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.partition", partition.toString()));
        }

        Object messageKey = KafkaIntrospector.getAttributeFromRecord(requestObject,"key", logger);
        if (Objects.nonNull(messageKey)) {
            kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.message_key", messageKey.toString()));
        }

        Object clientId = KafkaIntrospector.getClientId(invokedObject, logger);
        if (Objects.nonNull(clientId)) {
            kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.client_id", clientId.toString()));
        }

        Object topic = KafkaIntrospector.getAttributeFromRecord(requestObject,"topic", logger);
        if (Objects.nonNull(topic)) {
            kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("messaging.destination", topic.toString()));
        }

        Object value = KafkaIntrospector.getAttributeFromRecord(requestObject,"value", logger);
        // The tombstone attribute is always present: "true" when the record value is null,
        // otherwise "false".
        kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("messaging.kafka.tombstone", value == null ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));

        // Objects.toString with a null default keeps a missing topic as null rather than the text
        // "null" before the broker lookup; index 0 of the URL feeds the host attribute and index 1
        // the port attribute.
        String brokerURL = KafkaIntrospector.getBrokerURLByTopic(Objects.toString(topic, null));
        String brokerHost = KafkaIntrospector.getUrlAttribute(brokerURL, 0);
        if (Objects.nonNull(brokerHost)) {
            kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", brokerHost));
        }

        String brokerPort = KafkaIntrospector.getUrlAttribute(brokerURL, 1);
        if (Objects.nonNull(brokerPort)) {
            kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", brokerPort));
        }

        kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("messaging.destination.kind", "topic"));
        // Lowercasing gives the value "kafka".
        kafkaOtelSpanAttributes.add(otelSdk.createOtelSpanAttribute("messaging.system", "Kafka".toLowerCase()));

        return kafkaOtelSpanAttributes;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues, Object returnValue) {
        return new KafkaRecordPropagator(returnValue);
    }

    @Override
    protected boolean isFrameworkMQ() {
        return true;
    }
}
