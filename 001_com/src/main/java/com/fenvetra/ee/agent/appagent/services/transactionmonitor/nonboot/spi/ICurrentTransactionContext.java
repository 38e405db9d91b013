/*
 * Read-only view of a thread's business transaction and its request's GUID.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * The business transaction running on a thread, and the request it serves.
 */
public interface ICurrentTransactionContext {
    AgentBusinessTransaction getTransaction();

    String getRequestGUID();
}
