package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The exit call in progress on a thread. Entry interceptors have none.
 */
public class CurrentExitCall {
}
