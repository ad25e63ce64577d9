/*
 * Pairs an agent session context with a disk-mount session context. Lombok generates the getters,
 * setters that return this, and a toString that includes both contexts.
 */
package com.company.product.services.rts.rts.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ScanServerSessionContext {

    private AgentSessionContext agentSessionContext;
    private DiskMountSessionContext diskMountSessionContext;
}
