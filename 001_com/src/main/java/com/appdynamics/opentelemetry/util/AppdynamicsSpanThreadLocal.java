/*
 * Keeps a last-in, first-out stack of spans for each thread, so nested spans are taken off in
 * reverse order of their start. Push, pop and peek act only on the calling thread's deque.
 */
package com.appdynamics.opentelemetry.util;

import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Each thread's stack of open spans.
 */
public final class AppdynamicsSpanThreadLocal {
    /**
     * withInitial gives each thread an empty ArrayDeque on first use. ArrayDeque rejects null
     * elements, so pushSpan(null) throws.
     */
    private static final ThreadLocal<Deque<AppdynamicsSpan>> SPANS = ThreadLocal.withInitial(ArrayDeque::new);

    private AppdynamicsSpanThreadLocal() {}

    public static void pushSpan(AppdynamicsSpan span) {
        SPANS.get().push(span);
    }

    /**
     * @throws java.util.NoSuchElementException when the stack is empty
     */
    public static AppdynamicsSpan popSpan() {
        return SPANS.get().pop();
    }

    /**
     * @return the top span, or null when the stack is empty
     */
    public static AppdynamicsSpan peek() {
        return SPANS.get().peek();
    }
}
