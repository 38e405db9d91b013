/*
 * Adapts a Kafka record to the OpenTelemetry propagator interface, so trace context can be read
 * from and written into its headers. Reads go through KafkaIntrospector and use its log-once
 * failure handling. Writes call the headers object's add method by reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a Kafka record's headers, by reflection.
 */
public class KafkaRecordPropagator implements OtelPropagator {
    private static final IADLogger logger = ADLoggerFactory.getLogger(KafkaRecordPropagator.class);
    private final Object record;

    public KafkaRecordPropagator(Object record) {
        this.record = record;
    }

    @Override
    public Object getCarrier() {
        return record;
    }

    @Override
    public Iterable<String> keys() {
        // Keys come in header order with repeats kept; a header whose key can't be read adds null.
        List<String> keys = new ArrayList<>();
        Object headers = KafkaIntrospector.getAttributeFromRecord(record, "headers", logger);
        if (headers instanceof Iterable) {
            for (Object header : (Iterable<?>) headers) {
                keys.add((String) KafkaIntrospector.getAttributeFromRecord(header, "key", logger));
            }
        }
        return keys;
    }

    @Override
    public String get(String key) {
        return KafkaIntrospector.getHeader(record, key, logger);
    }

    @Override
    public void set(String key, String value) {
        Object headers = KafkaIntrospector.getAttributeFromRecord(record, "headers", logger);
        try {
            // add appends rather than replaces, so setting an existing key keeps the old header,
            // and get, which takes the last match, returns the new value. A null value, unreadable
            // headers or a rejected add all end in the catch and are logged on every call.
            headers.getClass().getMethod("add", String.class, byte[].class)
                    .invoke(headers, key, value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("Unable to set header " + key + " of a Kafka record", e);
        }
    }
}
