/*
 * Runs from the JVM's premain hook. It builds the Guice injector, registers the three Kafka
 * interceptors under their ids and replays every system property as a node property. It then
 * installs Byte Buddy transformations on the Kafka classes. Advice inlined into those classes
 * calls back through interceptorFor, which maps the hooked type name to its registered
 * interceptor. StreamsConfigAdvice records the streams application id. Registration comes before
 * installOn, so hooked methods find filled registry slots.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.AKafkaEntryExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIntrospector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamProcessEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaStreamProcessStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * The agent's start ({@code -javaagent}): wires the agent, registers the Kafka interceptors and
 * hooks the Kafka methods they track. The controller that would send node properties is not part
 * of this project: each node property given as a JVM system property of the same key is delivered
 * instead.
 */
public final class AgentPremain {
    private static final IADLogger logger = ADLoggerFactory.getLogger(AgentPremain.class);
    /**
     * These names serve as both the Byte Buddy matchers and the switch labels in interceptorFor.
     * They must equal the type names the advice reports through #t.
     */
    private static final String ITERATOR = "org.apache.kafka.common.utils.AbstractIterator";
    private static final String PARTITION_GROUP = "org.apache.kafka.streams.processor.internals.PartitionGroup";
    private static final String STREAM_TASK = "org.apache.kafka.streams.processor.internals.StreamTask";

    private AgentPremain() {}

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // Created first, because the interceptors and ConfigManager are taken from it and share
        // its bindings.
        Injector injector = Guice.createInjector(new AgentModule());
        // Each interceptor is stored under its own getInterceptorId, which has to match the Id
        // ordinal that interceptorFor later looks up.
        FastInterceptorClassRegistry.register(injector.getInstance(KafkaIteratorInterceptor.class));
        FastInterceptorClassRegistry.register(injector.getInstance(KafkaStreamProcessStartInterceptor.class));
        FastInterceptorClassRegistry.register(injector.getInstance(KafkaStreamProcessEndInterceptor.class));
        // ConfigManager is a singleton, so this is the same instance that listeners registered
        // with through the injector.
        ConfigManager configManager = injector.getInstance(ConfigManager.class);
        // Every system property is offered, not only known keys, and keys that no listener method
        // declares are ignored. Values arrive as strings; a property whose value is true reaches a
        // boolean-taking method as Boolean.TRUE.
        System.getProperties().stringPropertyNames()
                .forEach(key -> configManager.setNodeProperty(key, System.getProperty(key)));

        // The errors-only listener prints transformation failures to standard error without
        // reporting each matched type.
        new AgentBuilder.Default()
                .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
                .type(named(ITERATOR))
                .transform((builder, type, loader, module, domain) ->
                        builder.visit(Advice.to(InterceptorAdvice.class).on(named("next").and(takesArguments(0)))))
                .type(named(PARTITION_GROUP))
                .transform((builder, type, loader, module, domain) ->
                        builder.visit(Advice.to(InterceptorAdvice.class).on(named("nextRecord"))))
                .type(named(STREAM_TASK))
                .transform((builder, type, loader, module, domain) ->
                        builder.visit(Advice.to(InterceptorAdvice.class).on(named("doProcess").and(takesArguments(long.class)))))
                .type(named("org.apache.kafka.streams.StreamsConfig"))
                .transform((builder, type, loader, module, domain) ->
                        builder.visit(Advice.to(StreamsConfigAdvice.class).on(isConstructor())))
                .type(namedOneOf("kafka.consumer.ConsumerIterator",
                        "org.apache.kafka.clients.consumer.ConsumerRecords$ConcatenatedIterable$1"))
                .transform((builder, type, loader, module, domain) -> {
                    // Runs each time a matching type is transformed; the builder is returned
                    // unchanged, so the bytecode is left as it was.
                    KafkaIntrospector.setCustomConsumerMarkerEnabled(true);
                    return builder;
                })
                .installOn(instrumentation);
        // Logged once the transformations are installed.
        logger.info("Agent started");
    }

    /**
     * @return the interceptor of the hooked Kafka type
     */
    public static AKafkaEntryExitInterceptor interceptorFor(String type) {
        // Any type other than the two labelled ones falls to the end interceptor; among the hooked
        // types that means StreamTask. An id that was never registered yields null.
        switch (type) {
            case ITERATOR:
                return FastInterceptorClassRegistry.getInterceptor(FastInterceptorClassRegistry.Id.KafkaIteratorInterceptor);
            case PARTITION_GROUP:
                return FastInterceptorClassRegistry.getInterceptor(FastInterceptorClassRegistry.Id.KafkaStreamProcessStartInterceptor);
            default:
                return FastInterceptorClassRegistry.getInterceptor(FastInterceptorClassRegistry.Id.KafkaStreamProcessEndInterceptor);
        }
    }

    /**
     * Keeps the application's id from the streams configuration it creates.
     */
    public static void streamsConfigured(Object streamsConfig) {
        try {
            // getString is looked up on the runtime class by reflection, so no compile-time Kafka
            // type is needed; it is called with the application.id key.
            Object applicationId = streamsConfig.getClass().getMethod("getString", String.class)
                    .invoke(streamsConfig, "application.id");
            KafkaIntrospector.setStreamApplicationName((String) applicationId);
        } catch (Exception e) {
            // Any failure, such as a missing method or a non-string result, is logged and
            // swallowed so the application's constructor still completes.
            logger.error("Unable to read the Kafka Streams application id", e);
        }
    }

    /**
     * Inlined into the hooked Kafka methods: forwards to the interceptor of the method's type.
     */
    public static class InterceptorAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Object enter(@Advice.Origin("#t") String type, @Advice.Origin("#m") String method,
                                   @Advice.This Object self, @Advice.AllArguments Object[] args) {
            // Passes the runtime class name, so a subclass reports its own name rather than the
            // hooked type's. The last argument is always 0.
            return interceptorFor(type).onMethodBegin(self, self.getClass().getName(), method, args, 0);
        }

        /**
         * onThrowable makes exit run on exceptional returns too: thrown is then set and returned
         * holds the default value. On normal return thrown is null. DYNAMIC typing lets a
         * primitive return be boxed into Object.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void exit(@Advice.Origin("#t") String type, @Advice.Origin("#m") String method,
                                @Advice.This Object self, @Advice.AllArguments Object[] args, @Advice.Enter Object state,
                                @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returned,
                                @Advice.Thrown Throwable thrown) {
            // The same type lookup as on entry, so begin and end always reach the same
            // interceptor.
            interceptorFor(type).onMethodEnd(state, self, self.getClass().getName(), method, args, thrown, returned, 0);
        }
    }

    public static class StreamsConfigAdvice {
        /**
         * Exit advice is used because a constructor's this is only accessible once the constructor
         * body has run.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void exit(@Advice.This Object streamsConfig) {
            streamsConfigured(streamsConfig);
        }
    }
}
