/*
 * Immutable name and id pair; Lombok's @Value adds getters and value equality.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import lombok.Value;

/**
 * A business transaction registered by name; each name keeps one id.
 */
@Value
public class AgentBusinessTransaction {
    String name;
    long id;
}
