package com.appdynamics.opentelemetry.api;

/**
 * Baggage with no entries.
 */
public class EmptyOtelBaggage implements OtelBaggage {
}
