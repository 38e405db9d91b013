/*
 * Keeps the registered listener objects and hands node property values to them by reflection. For
 * a given key it scans every public method of each listener for a NodeProperty annotation of that
 * key and invokes it. As a singleton, it gives all injection points one shared listener list.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

/**
 * Records the listeners and hands each node property to the listener methods of its key.
 */
@Singleton
public class ConfigManager implements IConfigManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger(ConfigManager.class);
    /**
     * Copy-on-write lets setNodeProperty iterate while another thread registers, without a
     * ConcurrentModificationException.
     */
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerConfigPropertyChangeListener(Object listener) {
        listeners.add(listener);
    }

    /**
     * Calls each listener's {@code @NodeProperty} method of that key with the value, converted to
     * a boolean where the method takes one.
     */
    public void setNodeProperty(String key, String value) {
        for (Object listener : listeners) {
            // getMethods returns only public methods, inherited ones included, so non-public
            // annotated methods are never found.
            for (Method method : listener.getClass().getMethods()) {
                NodeProperty nodeProperty = method.getAnnotation(NodeProperty.class);
                if (nodeProperty != null && nodeProperty.key().equals(key)) {
                    // Only the first parameter's type decides the conversion. Primitive boolean
                    // gets Boolean.valueOf, which gives true only for true in any case, so yes
                    // becomes false. Every other type receives the raw string.
                    Class<?> type = method.getParameterTypes()[0];
                    try {
                        method.invoke(listener, type == boolean.class ? Boolean.valueOf(value) : value);
                    } catch (ReflectiveOperationException e) {
                        // Access and invocation failures are logged, and the loops continue with
                        // the remaining methods and listeners.
                        logger.error("Unable to set node property " + key, e);
                    }
                }
            }
        }
    }
}
