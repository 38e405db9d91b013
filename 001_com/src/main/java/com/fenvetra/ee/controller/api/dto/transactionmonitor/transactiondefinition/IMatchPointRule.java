/*
 * Common read-only contract for match rules: id, enabled flag, priority and exclusion.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * The fields every match rule has.
 */
public interface IMatchPointRule {
    int getRuleId();

    boolean isEnabled();

    int getPriority();

    boolean isExcluded();
}
