package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * Gives the business transaction state of the calling thread.
 */
public interface IBTContext {

    /**
     * @return the thread's context, never null; its transaction is null when no BT runs.
     */
    ICurrentTransactionContext getCurrentTransaction();
}
