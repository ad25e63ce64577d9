/*
 * Carries an agent session identifier, a running count and an agent state; its setters chain.
 */
package com.company.product.services.scanserver.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * scan-server信息对象
 *
 */
@Accessors(chain = true)
@Getter
@Setter
@ToString
public class RegisterScanServerObject {
    private String agentSessionUuid;
    /**
     * Boxed, so it stays null until set rather than zero.
     */
    private Integer runningCount;
    private AGENT_STATE agentState;

    public enum AGENT_STATE {
        NONE,
        COMPLETE,
        UNINSTALL
    }
}
