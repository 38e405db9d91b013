package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

/**
 * The partition of a topic a record came from.
 */
public record TopicPartition(int partition, String topic) {
}
