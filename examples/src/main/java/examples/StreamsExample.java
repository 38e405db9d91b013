/*
 * Runs a Kafka Streams topology in TopologyTestDriver, so there is no broker. Each piped record is
 * processed synchronously: upper-cased, then printed.
 */
package examples;

import java.util.Properties;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.TopologyTestDriver;

/** A Kafka Streams application: a few records through a stateless topology. */
public class StreamsExample {

  public static void main(String[] args) {
    StreamsBuilder builder = new StreamsBuilder();
    // A stateless topology with no store, so the driver needs no state directory contents.
    builder.<String, String>stream("words")
        .mapValues(value -> value.toUpperCase())
        .foreach((key, value) -> System.out.println("processed " + value));
    Properties config = new Properties();
    config.put(StreamsConfig.APPLICATION_ID_CONFIG, "word-shouter");
    // Streams requires this setting, but the test driver never connects to it.
    config.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
    // The default serdes decode the "words" topic, which stream() reads without serdes of its own.
    config.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.StringSerde.class);
    config.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.StringSerde.class);
    // try-with-resources closes the driver and its topology.
    try (TopologyTestDriver driver = new TopologyTestDriver(builder.build(), config)) {
      TestInputTopic<String, String> words =
          driver.createInputTopic("words", Serdes.String().serializer(), Serdes.String().serializer());
      for (String word : new String[] {"alpha", "beta", "gamma"}) {
        // Each word is printed at once, for example "processed ALPHA".
        words.pipeInput(word, word);
      }
    }
  }
}
