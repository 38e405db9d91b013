/*
 * Lombok @Value makes both fields private and final and generates the getters the interface
 * requires.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelBaggageEntry;

import lombok.Value;

@Value
public class AppdynamicsBaggageEntry implements OtelBaggageEntry {
    String key;
    String value;
}
