/*
 * Registers two asynchronous counters on the global OpenTelemetry meter. They report the
 * cumulative collection count and collection time in milliseconds for each garbage collector. Each
 * callback walks the collector beans fetched once at registration and tags every value with the
 * collector's name under the gc attribute.
 */
package com.appdynamics.opentelemetry.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Observes each garbage collector's collection count and time.
 */
public final class GarbageCollector {
    private static final AttributeKey<String> GC_NAME = AttributeKey.stringKey("gc");

    private GarbageCollector() {}

    public static void registerObservers() {
        Meter meter = GlobalOpenTelemetry.getMeter(GarbageCollector.class.getName());
        // Fetched once and captured by both callbacks. Every collection reads the same beans,
        // which report live cumulative values since JVM start.
        List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
        // A monotonic counter suits these values because the beans' totals only grow while the JVM
        // runs.
        meter.counterBuilder("jvm.gc.collections.count")
                .setDescription("Number of collections")
                .buildWithCallback(measurement -> collectors.forEach(gc ->
                        measurement.record(gc.getCollectionCount(), Attributes.of(GC_NAME, gc.getName()))));
        meter.counterBuilder("jvm.gc.collections.elapsed")
                .setDescription("Time spent in collections")
                .setUnit("ms")
                .buildWithCallback(measurement -> collectors.forEach(gc ->
                        measurement.record(gc.getCollectionTime(), Attributes.of(GC_NAME, gc.getName()))));
    }
}
