/*
 * Lombok @Value makes both fields private and final and generates the getters the interface
 * requires.
 */
package com.appdynamics.opentelemetry.sdk;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;

import lombok.Value;

@Value
public class AppdynamicsSpanAttribute implements OtelSpanAttribute {
    String key;
    String value;
}
