/*
 * A singleton holding the agent's switches, read anew on each call from a system property or
 * environment variable.
 */
package com.cisco.mtagent.boot;

import com.cisco.mtagent.boot.utils.BootUtils;

/** The agent's switches. */
public class Controller {
  private static final String MT_AGENT_ENABLE_OTEL_PROPERTY = "multi.tenant.agent.otel.enabled";
  private static final Controller CONTROLLER = new Controller();

  public static Controller getController() {
    return CONTROLLER;
  }

  /** Whether OpenTelemetry span tracking is on. */
  public boolean isOtel() {
    // Nothing is cached. The default is false and the comparison ignores case, so "TRUE" also
    // turns tracking on.
    return BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_OTEL_PROPERTY, "false").equalsIgnoreCase("true");
  }
}
