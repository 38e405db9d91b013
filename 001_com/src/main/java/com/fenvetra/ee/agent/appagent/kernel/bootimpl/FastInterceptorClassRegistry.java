/*
 * A fixed array indexed by Id ordinal gives the hooks a lookup with no map. register stores each
 * interceptor by its own numeric id, so that id and the ordinal must agree.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.AKafkaEntryExitInterceptor;

/**
 * Holds the interceptor of each id, where the agent's hooks find it.
 */
public final class FastInterceptorClassRegistry {

    public enum Id {
        KafkaIteratorInterceptor,
        KafkaStreamProcessStartInterceptor,
        KafkaStreamProcessEndInterceptor
    }

    /**
     * Sized to the number of Ids; an interceptor id outside 0 to 2 makes register throw
     * ArrayIndexOutOfBoundsException. For example, KafkaStreamProcessEndInterceptor has ordinal 2.
     */
    private static final AKafkaEntryExitInterceptor[] interceptors = new AKafkaEntryExitInterceptor[Id.values().length];

    private FastInterceptorClassRegistry() {}

    public static void register(AKafkaEntryExitInterceptor interceptor) {
        interceptors[interceptor.getInterceptorId()] = interceptor;
    }

    /**
     * @return the interceptor registered for the id, or null before registration
     */
    public static AKafkaEntryExitInterceptor getInterceptor(Id id) {
        return interceptors[id.ordinal()];
    }
}
