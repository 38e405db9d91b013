/*
 * Retained at runtime so ConfigManager can find it by reflection. Of its members, ConfigManager
 * reads only key when matching.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the one-argument method that receives the node property of this key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeProperty {
    String key();

    String defaultValue();

    String description();
}
