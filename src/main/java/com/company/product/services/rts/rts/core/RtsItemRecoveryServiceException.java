package com.company.product.services.rts.rts.core;

import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.core.service.GenericServiceException;

/**
 * A recovery through a recovery server or agent (mount, list, recover, close) failed; {@code reason}
 * tells why when the failure is a known one (the agent stopped, wrong credentials...).
 */
public class RtsItemRecoveryServiceException extends GenericServiceException {

    private final AgentServiceConstants.REASON reason;

    public RtsItemRecoveryServiceException() {
        super();
        this.reason = null;
    }

    public RtsItemRecoveryServiceException(String message) {
        super(message);
        this.reason = null;
    }

    public RtsItemRecoveryServiceException(Throwable cause) {
        super(cause);
        this.reason = null;
    }

    public RtsItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
        this.reason = null;
    }

    public RtsItemRecoveryServiceException(String message, AgentServiceConstants.REASON reason) {
        super(message);
        this.reason = reason;
    }

    public AgentServiceConstants.REASON getReason() {
        return reason;
    }
}
