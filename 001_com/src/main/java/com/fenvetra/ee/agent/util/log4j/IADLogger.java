/*
 * Logging interface the agent's classes use. ADLoggerFactory supplies the Log4j 2 implementation,
 * which forwards every call unchanged.
 */
package com.fenvetra.ee.agent.util.log4j;

/**
 * The agent's logger. Messages of debugParams take {} placeholders.
 */
public interface IADLogger {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    void debug(String message);

    void debugParams(String message, Object[] params);

    boolean isDebugEnabled();
}
