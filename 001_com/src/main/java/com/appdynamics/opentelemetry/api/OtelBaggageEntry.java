/*
 * Read-only key-value pair exposed through two string getters.
 */
package com.appdynamics.opentelemetry.api;

/**
 * A key and value carried as W3C baggage.
 */
public interface OtelBaggageEntry {
    String getKey();

    String getValue();
}
