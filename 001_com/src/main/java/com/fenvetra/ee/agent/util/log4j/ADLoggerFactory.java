/*
 * Adapts Log4j 2 loggers to the agent's IADLogger interface. Each getLogger call wraps the Log4j
 * logger of that name in a new adapter that holds no state except the wrapped logger.
 */
package com.fenvetra.ee.agent.util.log4j;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out the agent's loggers, backed by Log4j 2.
 */
public final class ADLoggerFactory {

    private ADLoggerFactory() {}

    public static IADLogger getLogger(String name) {
        return new Log4jLogger(LogManager.getLogger(name));
    }

    /**
     * Uses the fully qualified class name, so Log4j configuration by package prefix applies.
     */
    public static IADLogger getLogger(Class<?> cls) {
        return getLogger(cls.getName());
    }

    /**
     * Forwards every call to Log4j unchanged and keeps Log4j's level checks.
     */
    private static final class Log4jLogger implements IADLogger {
        private final Logger logger;

        private Log4jLogger(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void warn(String message) {
            logger.warn(message);
        }

        @Override
        public void error(String message) {
            logger.error(message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            logger.error(message, throwable);
        }

        @Override
        public void debug(String message) {
            logger.debug(message);
        }

        @Override
        public void debugParams(String message, Object[] params) {
            // Log4j fills each {} placeholder in order from params.
            logger.debug(message, params);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }
    }
}
