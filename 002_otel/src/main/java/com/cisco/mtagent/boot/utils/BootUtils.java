/*
 * Looks up an agent setting, first as a JVM system property and then as an environment variable.
 */
package com.cisco.mtagent.boot.utils;

/** Reads the agent's settings. */
public class BootUtils {

  /** The system property, else the environment variable (OTEL_RESOURCE_ATTRIBUTES), else null. */
  public static String getPropertyOrEnv(String name) {
    return getPropertyOrEnv(name, null);
  }

  /**
   * The system property, else the environment variable named by upper-casing the name and turning
   * dots into underscores, else the default.
   */
  public static String getPropertyOrEnv(String name, String defaultValue) {
    String value = System.getProperty(name);
    if (value == null) {
      // For example, multi.tenant.agent.otel.enabled becomes MULTI_TENANT_AGENT_OTEL_ENABLED. The
      // upper-casing uses the default locale.
      value = System.getenv(name.toUpperCase().replace('.', '_'));
    }
    // A property that is set, even to the empty string, hides the environment variable.
    return value != null ? value : defaultValue;
  }
}
