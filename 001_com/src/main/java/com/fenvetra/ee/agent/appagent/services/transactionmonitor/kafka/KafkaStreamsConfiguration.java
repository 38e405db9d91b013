/*
 * Keeps the current value of the kafka-streams-internal-topics-disabled node property. It is a
 * singleton registered with the config manager, so property changes reach its annotated setter and
 * the getter reads the latest value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds whether Kafka Streams' internal topics (changelog, repartition) get no BT.
 */
@Singleton
@NodePropertyListener(id = "KafkaStreamsConfiguration")
public final class KafkaStreamsConfiguration {

    public static final String INTERNAL_TOPICS_DISABLED_NODE_PROPERTY = "kafka-streams-internal-topics-disabled";

    private static final IADLogger logger = ADLoggerFactory.getLogger(KafkaStreamsConfiguration.class);
    /**
     * Starts false, matching the property's default, until the setter runs.
     */
    private boolean internalTopicsDisabled;

    @Inject
    public KafkaStreamsConfiguration(IConfigManager configManager) {
        // This instance is registered, so the manager calls the setter on the same singleton that
        // the getter reads.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isKafkaStreamsInternalTopicsDisabled() {
        return internalTopicsDisabled;
    }

    @NodeProperty(key = INTERNAL_TOPICS_DISABLED_NODE_PROPERTY,
            defaultValue = "false",
            description = "Sets whether records of Kafka Streams internal topics start no BT")
    public void setKafkaStreamsInternalTopicsDisabled(boolean internalTopicsDisabled) {
        // A value is logged and stored only when it changes, so applying the same value twice logs
        // nothing the second time.
        if (this.internalTopicsDisabled != internalTopicsDisabled) {
            logger.info("Setting " + INTERNAL_TOPICS_DISABLED_NODE_PROPERTY + " to " + internalTopicsDisabled);
            this.internalTopicsDisabled = internalTopicsDisabled;
        }
    }
}
