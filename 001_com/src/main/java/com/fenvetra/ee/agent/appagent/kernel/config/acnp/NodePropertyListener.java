/*
 * Retained at runtime on types. ConfigManager's dispatch never checks for it; any registered
 * object with NodeProperty methods receives values.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that receives node properties through its {@link NodeProperty} methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodePropertyListener {
    String id();
}
