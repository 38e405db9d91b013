/*
 * Read-only key-value pair exposed through two string getters.
 */
package com.appdynamics.opentelemetry.api;

/**
 * A key and value to set on a span.
 */
public interface OtelSpanAttribute {
    String getKey();

    String getValue();
}
