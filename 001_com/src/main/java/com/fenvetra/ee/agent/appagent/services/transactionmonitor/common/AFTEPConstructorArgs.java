/*
 * Parameter object built by Guice, carrying the OtelSdk that AgentModule provides, which is the
 * no-op SDK when tracing is off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.api.OtelSdk;

import javax.inject.Inject;

import lombok.Getter;

/**
 * What every entry and exit interceptor is built with.
 */
@Getter
public class AFTEPConstructorArgs {
    private final OtelSdk otelSdk;

    @Inject
    public AFTEPConstructorArgs(OtelSdk otelSdk) {
        this.otelSdk = otelSdk;
    }
}
