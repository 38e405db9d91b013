package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The agent's configuration, which hands node property changes to its listeners.
 */
public interface IConfigManager {

    /**
     * Registers an object whose {@code @NodeProperty} methods receive the node properties of their
     * keys.
     */
    void registerConfigPropertyChangeListener(Object listener);
}
