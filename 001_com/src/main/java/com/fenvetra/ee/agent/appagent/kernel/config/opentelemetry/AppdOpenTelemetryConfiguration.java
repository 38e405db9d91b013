/*
 * Keeps two OpenTelemetry switches, tracing and pushing of log records, in one singleton. Both
 * start from JVM system properties read once in the constructor. After that, the tracing flag
 * changes only through its setter. The log-push flag changes through the setter bound to a node
 * property.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "AppdOpenTelemetryConfiguration")
public final class AppdOpenTelemetryConfiguration {

    public static final String OPENTELEMETRY_ENABLED = "appdynamics.opentelemetry.enabled";
    public static final String LOG_RECORD_PUSH_ENABLED = "appdynamics.opentelemetry.logs.push.enabled";
    /**
     * The node property key differs from the system property name above, even though both feed the
     * same logsPushEnabled flag.
     */
    public  static final String LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY = "opentelemetry-logs-push-enabled";

    private static final IADLogger logger = ADLoggerFactory.getLogger(AppdOpenTelemetryConfiguration.class);
    private boolean tracingEnabled;
    private boolean logsPushEnabled;

    @Inject
    public AppdOpenTelemetryConfiguration(IConfigManager configManager) {
        // Registers this instance with the config manager as a listener, before the flags are
        // read.
        configManager.registerConfigPropertyChangeListener(this);
        // Boolean.getBoolean yields true only when the property exists and equals "true", ignoring
        // case. A missing or other value gives false.
        this.tracingEnabled = Boolean.getBoolean(OPENTELEMETRY_ENABLED);
        this.logsPushEnabled = Boolean.getBoolean(LOG_RECORD_PUSH_ENABLED);
    }


    public boolean isTracingEnabled() {
        return tracingEnabled;
    }

    public void setTracingEnabled(boolean enabled) {
        if(tracingEnabled != enabled) {
            tracingEnabled = enabled;
        }
    }

    /**
     * The "false" default belongs to the node property; until it is applied, the system-property
     * value set in the constructor stays in force.
     */
    @NodeProperty(key = LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY,
            defaultValue = "false",
            description = "Sets whether pushing of Otel log records to collector is enabled or disabled")
    public void setLogPushEnabled(boolean logsPushEnabled) {
        // Logs and assigns only on a real change, so repeated updates with the same value emit no
        // info line.
        if(this.logsPushEnabled != logsPushEnabled) {
            logger.info("Setting "+LOG_RECORD_PUSH_ENABLED_NODE_PROPERTY+" to "+logsPushEnabled);
            this.logsPushEnabled = logsPushEnabled;
        }
    }

}
