/*
 * Tracks business transactions per thread. startBT registers each named transaction once, gives it
 * a sequential id and puts a fresh context with a random GUID in the thread's slot. endBT reads
 * that slot, clears it and logs the duration. The service is a process-wide singleton and is its
 * own IBTContext. Because the context is thread-local, start and end must run on the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Runs the business transactions of each thread. The controller that would receive their metrics
 * is not part of this project: each ended BT is reported to the agent log at INFO.
 */
public final class TransactionMonitoringService implements IBTContext {
    private static final IADLogger logger = ADLoggerFactory.getLogger(TransactionMonitoringService.class);
    private static final TransactionMonitoringService transactionMonitor = new TransactionMonitoringService();

    /**
     * Maps name to transaction and is shared by all threads; no code here removes entries.
     */
    private final Map<String, AgentBusinessTransaction> registeredBTs = new ConcurrentHashMap<>();
    /**
     * An empty context, with every field null, stands for no running BT, so getCurrentTransaction
     * never returns null.
     */
    private final ThreadLocal<CurrentTransactionContext> currentTransaction = ThreadLocal.withInitial(CurrentTransactionContext::new);

    private TransactionMonitoringService() {}

    public static TransactionMonitoringService getTransactionMonitor() {
        return transactionMonitor;
    }

    public IBTContext getBTContext() {
        return this;
    }

    @Override
    public ICurrentTransactionContext getCurrentTransaction() {
        return currentTransaction.get();
    }

    /**
     * Starts a BT of that name on this thread, for a new request that carries the upstream
     * correlation header (null when none).
     */
    public void startBT(String transactionName, String entryPointName, String correlationHeader, Object source) {
        // computeIfAbsent keeps one transaction per name. The id is the map size plus one at
        // creation, so the third distinct name gets id 3, and later starts of a name reuse its id.
        AgentBusinessTransaction bt = registeredBTs.computeIfAbsent(transactionName,
                name -> new AgentBusinessTransaction(name, registeredBTs.size() + 1));
        // Each start installs a new context, replacing any BT already on the thread without
        // reporting it.
        CurrentTransactionContext context = new CurrentTransactionContext(bt, UUID.randomUUID().toString(), correlationHeader);
        currentTransaction.set(context);
        logger.info("BT started: name=" + bt.getName() + ", id=" + bt.getId() + ", entryPoint=" + entryPointName
                + ", guid=" + context.requestGUID + ", correlationHeader=" + correlationHeader + ", source=" + source);
    }

    /**
     * Ends this thread's BT, if one runs, and reports it with the label of its exit call.
     */
    public void endBT(String[] exitCall) {
        CurrentTransactionContext context = currentTransaction.get();
        // With no BT on this thread there is nothing to end or report, so a second end call
        // returns quietly.
        if (context.transaction == null) {
            return;
        }
        // remove rather than set, so the next get yields a fresh empty context from withInitial.
        currentTransaction.remove();
        // Duration example: a context built at 1000 ms and ended at 1250 ms gives durationMs=250;
        // startTime is taken when startBT builds the context.
        logger.info("BT ended: name=" + context.transaction.getName() + ", id=" + context.transaction.getId()
                + ", guid=" + context.requestGUID + ", correlationHeader=" + context.correlationHeader
                + ", durationMs=" + (System.currentTimeMillis() - context.startTime)
                + ", exitCall=" + Arrays.toString(exitCall));
    }

    /**
     * Immutable state for one request; the no-argument constructor builds the empty context that
     * the thread-local starts with.
     */
    private static final class CurrentTransactionContext implements ICurrentTransactionContext {
        @Getter
        private final AgentBusinessTransaction transaction;
        @Getter
        private final String requestGUID;
        private final String correlationHeader;
        /**
         * Taken at construction, so empty contexts carry one too, though endBT never reads it for
         * them.
         */
        private final long startTime = System.currentTimeMillis();

        private CurrentTransactionContext() {
            this(null, null, null);
        }

        private CurrentTransactionContext(AgentBusinessTransaction transaction, String requestGUID, String correlationHeader) {
            this.transaction = transaction;
            this.requestGUID = requestGUID;
            this.correlationHeader = correlationHeader;
        }
    }
}
