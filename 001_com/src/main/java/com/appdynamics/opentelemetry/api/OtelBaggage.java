package com.appdynamics.opentelemetry.api;

/**
 * Baggage read from a carrier.
 */
public interface OtelBaggage {
}
