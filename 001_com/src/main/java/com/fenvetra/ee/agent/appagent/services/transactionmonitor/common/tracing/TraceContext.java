package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

/**
 * The trace context an exit call writes into its outgoing request. Entry interceptors write none.
 */
public class TraceContext {
}
