/*
 * An OpenTelemetry autoconfigure customizer, found as a service provider, that routes every span
 * to one shared in-memory exporter. It also registers a fresh in-memory metric reader for each
 * autoconfigured SDK. Tests read SPANS and metrics, and call resetGlobals before building another
 * SDK.
 */
package testsupport;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.events.GlobalEventEmitterProvider;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizer;
import io.opentelemetry.sdk.autoconfigure.spi.AutoConfigurationCustomizerProvider;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

/** Lets tests read what the autoconfigured SDK records: its spans and its metrics. */
public class TestTelemetry implements AutoConfigurationCustomizerProvider {
    /**
     * One exporter for every SDK built in the JVM, so spans pile up across tests unless it is
     * reset.
     */
    public static final InMemorySpanExporter SPANS = InMemorySpanExporter.create();
    /**
     * Stays null until the first meter provider is built. It is then replaced with each new SDK,
     * and volatile so other threads see the latest reader.
     */
    public static volatile InMemoryMetricReader metrics;

    @Override
    public void customize(AutoConfigurationCustomizer customizer) {
        // A simple processor exports each span synchronously at its end, so a test sees the span
        // right after end().
        customizer.addTracerProviderCustomizer((builder, config) -> builder.addSpanProcessor(SimpleSpanProcessor.create(SPANS)));
        // The assignment inside the lambda leaves metrics pointing at the reader of the most
        // recently built meter provider.
        customizer.addMeterProviderCustomizer((builder, config) -> builder.registerMetricReader(metrics = InMemoryMetricReader.create()));
    }

    /** Autoconfiguration makes its SDK global: a test clears that before building another. */
    public static void resetGlobals() {
        // Setting the global SDK a second time throws, so both globals must be cleared first.
        GlobalOpenTelemetry.resetForTest();
        GlobalEventEmitterProvider.resetForTest();
    }
}
