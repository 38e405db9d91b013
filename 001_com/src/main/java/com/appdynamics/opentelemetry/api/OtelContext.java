package com.appdynamics.opentelemetry.api;

/**
 * A parent context extracted from a carrier.
 */
public interface OtelContext {
}
