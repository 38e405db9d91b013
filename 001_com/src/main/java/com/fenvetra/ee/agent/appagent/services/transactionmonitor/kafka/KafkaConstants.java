package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

/**
 * Kafka names shared by the interceptors; none is needed yet.
 */
public interface KafkaConstants {
}
