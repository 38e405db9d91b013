/*
 * Guice module that binds the config manager interface to ConfigManager and the monitoring service
 * to its static instance. It also provides the single OtelSdk, chosen by configuration.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.appdynamics.opentelemetry.AppdynamicsOtelSDK;
import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The agent's wiring.
 */
public class AgentModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IConfigManager.class).to(ConfigManager.class);
        // Binds the existing static instance, so injected users get the same object that
        // getTransactionMonitor returns.
        bind(TransactionMonitoringService.class).toInstance(TransactionMonitoringService.getTransactionMonitor());
    }

    /**
     * The OpenTelemetry SDK is built only when tracing is on.
     */
    @Provides
    @Singleton
    OtelSdk provideOtelSdk(AppdOpenTelemetryConfiguration configuration, Provider<AppdynamicsOtelSDK> sdk) {
        // The Provider delays building the real SDK, so it is never constructed when tracing is
        // off. Singleton fixes the choice at the first request.
        return configuration.isTracingEnabled() ? sdk.get() : NoopOtelSDK.INSTANCE;
    }
}
