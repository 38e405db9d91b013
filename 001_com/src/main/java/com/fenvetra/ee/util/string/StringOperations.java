/*
 * Static, null-tolerant string checks; the class can't be instantiated.
 */
package com.fenvetra.ee.util.string;

public final class StringOperations {

    private StringOperations() {}

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean eqIgnoresCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * Only null and the zero-length string count as empty; " " is not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
