/*
 * Checked exception for a failed reflective access, with a flag that tells callers whether the
 * same failure was reported before.
 */
package com.fenvetra.ee.agent.util.reflect;

/**
 * A failed reflective access. A cached one repeats a failure already thrown for the same class and
 * name, so callers log only the first.
 */
public class ReflectionException extends Exception {
    private final boolean cached;

    public ReflectionException(String message, Throwable cause, boolean cached) {
        super(message, cause);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }
}
