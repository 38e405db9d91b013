/*
 * A Kafka consumer built on MockConsumer, so there is no broker: records are queued in memory and
 * returned by poll. Each round queues one record per topic, polls them and prints them, then
 * sleeps. Every record carries a traceparent header and a second header.
 */
package examples;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;

/** A consumer application: polls records of two topics, round after round, and iterates them. */
public class ConsumerExample {

  public static void main(String[] args) throws InterruptedException {
    TopicPartition orders = new TopicPartition("orders", 0);
    TopicPartition payments = new TopicPartition("payments", 0);
    MockConsumer<String, String> consumer = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
    consumer.assign(List.of(orders, payments));
    // With EARLIEST reset, the assigned partitions start from these beginning offsets. Without
    // them they would have no position to reset to.
    consumer.updateBeginningOffsets(Map.of(orders, 0L, payments, 0L));
    for (int round = 0; round < 3; round++) {
      // The offset equals the round, so round 0 starts at the beginning offset 0. The trace id has
      // 31 fixed characters plus the round digit, making 32, so round 2 ends in "...0e0e4732".
      consumer.addRecord(record(orders, round, "4bf92f3577b34da6a3ce929d0e0e473" + round));
      consumer.addRecord(record(payments, round, "5bf92f3577b34da6a3ce929d0e0e473" + round));
      for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
        System.out.println("consumed " + record.topic() + " " + record.value());
      }
      // One second per round, so the whole run takes about three seconds.
      Thread.sleep(1000);
    }
    consumer.close();
  }

  static ConsumerRecord<String, String> record(TopicPartition partition, long offset, String traceId) {
    RecordHeaders headers = new RecordHeaders();
    headers.add("singularityheader", ("upstream-" + offset).getBytes(StandardCharsets.UTF_8));
    // The header value is "00-", the trace id, a fixed part and "-01", encoded as UTF-8 bytes.
    headers.add("traceparent", ("00-" + traceId + "-00f067aa0ba902b7-01").getBytes(StandardCharsets.UTF_8));
    // The timestamp is 0, both serialized sizes are 0, and there is no leader epoch.
    return new ConsumerRecord<>(partition.topic(), partition.partition(), offset, 0L, TimestampType.CREATE_TIME,
        0, 0, "key-" + offset, "value-" + offset, headers, java.util.Optional.empty());
  }
}
