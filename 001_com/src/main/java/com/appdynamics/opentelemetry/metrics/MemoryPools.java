package com.appdynamics.opentelemetry.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * Observes each memory pool's used, committed and max bytes.
 */
public final class MemoryPools {
    private static final AttributeKey<String> POOL_NAME = AttributeKey.stringKey("pool");

    private MemoryPools() {}

    public static void registerObservers() {
        Meter meter = GlobalOpenTelemetry.getMeter(MemoryPools.class.getName());
        // Fetched once and shared by all three counters; each collection calls getUsage anew on
        // these beans.
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        // Each call picks one figure from MemoryUsage, giving three series per pool that carry the
        // same pool attribute.
        observe(meter, pools, "jvm.memory.pool.used", MemoryUsage::getUsed);
        observe(meter, pools, "jvm.memory.pool.committed", MemoryUsage::getCommitted);
        observe(meter, pools, "jvm.memory.pool.max", MemoryUsage::getMax);
    }

    /**
     * A pool without a value (max of -1 when undefined) is left out.
     */
    private static void observe(Meter meter, List<MemoryPoolMXBean> pools, String name, ToLongFunction<MemoryUsage> value) {
        // Up-down counter because used and committed bytes can fall as well as rise. The unit is
        // bytes, so the values are recorded without scaling.
        meter.upDownCounterBuilder(name)
                .setUnit("By")
                .buildWithCallback(measurement -> pools.forEach(pool -> {
                    long bytes = value.applyAsLong(pool.getUsage());
                    // Only max can be negative here. A pool with no defined limit therefore has no
                    // point in the max series, while its used and committed series still report.
                    if (bytes >= 0) {
                        measurement.record(bytes, Attributes.of(POOL_NAME, pool.getName()));
                    }
                }));
    }
}
