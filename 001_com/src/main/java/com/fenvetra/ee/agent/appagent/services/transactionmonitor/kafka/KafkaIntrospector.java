/*
 * Reads Kafka records and clients by reflection, so the agent needs no link to Kafka classes, and
 * keeps process-wide switches that the hooks set. Record reads go through getAttributeFromRecord,
 * which turns any reflective failure into null and logs only the first failure for each class and
 * getter. getHeader and KafkaRecordPropagator build on it. The three static fields are volatile
 * because hooks write them on application threads while interceptors read them on other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.nio.charset.StandardCharsets;

/**
 * Reads Kafka objects by reflection, and holds what the agent's hooks learn of the application:
 * whether it uses the consumer iterator or Kafka Streams, and its streams application id.
 */
public final class KafkaIntrospector {
    private static volatile boolean customConsumerMarkerEnabled;
    private static volatile boolean streamMarkerEnabled;
    private static volatile String streamApplicationName;

    private KafkaIntrospector() {}

    /**
     * @return the value of the record's last header of that key as UTF-8, or null when it has none
     */
    public static String getHeader(Object record, String key, IADLogger logger) {
        // The loop does not stop at a match, so when a key repeats the last header's value wins:
        // headers a then b under one key give b. The key must not be null, since key.equals is
        // called on it. Unreadable or non-iterable headers give null.
        String value = null;
        Object headers = getAttributeFromRecord(record, "headers", logger);
        if (headers instanceof Iterable) {
            for (Object header : (Iterable<?>) headers) {
                if (key.equals(getAttributeFromRecord(header, "key", logger))) {
                    byte[] bytes = (byte[]) getAttributeFromRecord(header, "value", logger);
                    value = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                }
            }
        }
        return value;
    }

    /**
     * @return what the record's getter of that name answers, or null when it can't be read (logged
     * once)
     */
    public static Object getAttributeFromRecord(Object record, String name, IADLogger logger) {
        try {
            return ReflectionUtility.invokeSimpleGetter(record, name);
        } catch (ReflectionException e) {
            // Only the first failure for a class and getter is logged; repeats come back cached
            // and just return null.
            if (!e.isCached()) {
                logger.error("Unable to read " + name + " of a Kafka record", e);
            }
            return null;
        }
    }

    public static String getTopicForProducer(Object record, IADLogger logger) {
        return (String) getAttributeFromRecord(record, "topic", logger);
    }

    /**
     * @return the client id, or null when the object has none
     */
    public static Object getClientId(Object kafkaObject, IADLogger logger) {
        // Unlike getAttributeFromRecord, failures here are never logged, whether cached or not.
        try {
            return ReflectionUtility.invokeSimpleGetter(kafkaObject, "clientId");
        } catch (ReflectionException e) {
            return null;
        }
    }

    /**
     * @return the broker address serving the topic; the consumer iterator tells none, so null
     */
    public static String getBrokerURLByTopic(String topic) {
        return null;
    }

    /**
     * @return element index of a "host:port" address (0 the host, 1 the port), or null when unknown
     */
    public static String getUrlAttribute(String url, int index) {
        // For "broker1:9092", index 0 gives "broker1", index 1 "9092" and index 2 null. With
        // getBrokerURLByTopic always null, chained calls give null.
        if (url == null) {
            return null;
        }
        String[] parts = url.split(":");
        return index < parts.length ? parts[index] : null;
    }

    /**
     * Kafka Streams' own changelog and repartition topics.
     */
    public static boolean isInternalStreamsTopic(String topic) {
        // A store topic such as "word-count-store-changelog" matches; a null topic counts as not
        // internal.
        return topic != null && (topic.endsWith("-changelog") || topic.endsWith("-repartition"));
    }

    public static String getStreamApplicationName() {
        return streamApplicationName;
    }

    /**
     * Called when the application configures Kafka Streams: its records are then traced.
     */
    public static void setStreamApplicationName(String applicationName) {
        // The name is written before the volatile marker, so a thread that reads the marker as
        // true also sees the name. No method here turns the marker off again.
        streamApplicationName = applicationName;
        streamMarkerEnabled = true;
    }

    public static boolean getCustomConsumerMarkerEnabled() {
        return customConsumerMarkerEnabled;
    }

    /**
     * Called when the application loads a consumer iterator: the records it hands out are then
     * traced.
     */
    public static void setCustomConsumerMarkerEnabled(boolean enabled) {
        customConsumerMarkerEnabled = enabled;
    }

    public static boolean getStreamMarkerEnabled() {
        return streamMarkerEnabled;
    }
}
