/*
 * Common base for replies to a standalone installation: a RESULT code with a free-text reason.
 * Subclasses add their own payload.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of a standalone installation's connection to its MSP server.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class AbstractConnectionResponse {

    public enum RESULT {
        OK,
        AUTHENTICATION_FAILED,
        TENANT_DELETED,
        TENANT_DISABLED,
        INCOMPATIBLE,
        BLOCKED_WAIT,
        CONNECTION_TIME_OUT,
        CONNECTION_REFUSED,
        OTHERS
    }

    /**
     * Null until set, and isOK then returns false.
     */
    private RESULT result;
    private String reason;

    /**
     * Uses ==, which is enough for enum constants; it is false for null and for every code other
     * than OK.
     */
    public boolean isOK() {
        return result == RESULT.OK;
    }
}
