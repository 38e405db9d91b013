/*
 * Hides how a carrier stores headers, so propagation code can read and write them without knowing
 * the carrier type.
 */
package com.appdynamics.opentelemetry.api;

/**
 * Reads and writes the headers of one carrier, such as a message or a request.
 */
public interface OtelPropagator {

    /**
     * @return the carrier, or null when there is none to read or write.
     */
    Object getCarrier();

    /**
     * Header names present on the carrier, walked during extraction.
     */
    Iterable<String> keys();

    /**
     * @return the header's value, or null when the carrier has none.
     */
    String get(String key);

    void set(String key, String value);
}
