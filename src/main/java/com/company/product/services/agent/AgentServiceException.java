/*
 * Carries an optional REASON alongside the usual message or cause, so callers can turn a failure
 * into a localized explanation through getReason(). Only the cause-only constructor leaves reason
 * null. The reason-only constructor uses the enum name as its message.
 */
package com.company.product.services.agent;

import com.company.product.services.core.service.GenericServiceException;

public class AgentServiceException extends GenericServiceException {

    private final AgentServiceConstants.REASON reason;

    public AgentServiceException(final Throwable cause) {
        // Delegates with a null reason, so getReason() can return null here.
        this(cause, null);
    }

    public AgentServiceException(final AgentServiceConstants.REASON reason) {
        super(String.valueOf(reason));
        this.reason = reason;
    }

    public AgentServiceException(final Throwable cause, final AgentServiceConstants.REASON reason) {
        super(cause);
        this.reason = reason;
    }

    public AgentServiceException(final String message, final AgentServiceConstants.REASON reason) {
        super(message);
        this.reason = reason;
    }

    public AgentServiceConstants.REASON getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Puts the reason before the inherited description.
        return "AgentServiceException{" +
                "\nreason=" + reason +
                "} " + super.toString();
    }
}
