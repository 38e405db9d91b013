package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

/**
 * The network visibility registry handed to the interceptors; the Kafka interceptors use nothing
 * of it.
 */
public class NetvizSocketEntryRegistry {
}
