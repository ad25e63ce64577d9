/*
 * Holds the outcome of a remote tenant's sign-in check: a RESULT, an optional reason text, and the
 * tenant and user identity, which only the success factory fills in. The static factories are the
 * usual way to build one; Lombok generates the getters, toString and the public six-argument
 * constructor.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of a remote tenant's sign-in; on success the tenant and user it signed in as.
 */
@Getter
@ToString
@AllArgsConstructor
public class CheckUserAuthenticationResponse {

    /**
     * OTHERS and BLOCKED_WAIT each have a factory that carries a reason; the remaining failures go
     * through fail, which leaves the reason null.
     */
    public enum RESULT {
        OK,
        AUTHENTICATION_FAILED,
        TENANT_DELETED,
        TENANT_DISABLED,
        INCOMPATIBLE,
        BLOCKED_WAIT,
        OTHERS
    }

    private final RESULT result;
    private final String reason;
    private final Long tenantId;
    private final String tenantUuid;
    private final Long userId;
    private final String userEmail;

    public boolean isOK() {
        // True for OK only; every other value, OTHERS included, counts as a failure.
        return result == RESULT.OK;
    }

    public static CheckUserAuthenticationResponse successAuthorization(Long tenantId, String tenantUuid, Long userId, String userEmail) {
        return new CheckUserAuthenticationResponse(RESULT.OK, null, tenantId, tenantUuid, userId, userEmail);
    }

    public static CheckUserAuthenticationResponse fail(RESULT result) {
        return new CheckUserAuthenticationResponse(result, null, null, null, null, null);
    }

    public static CheckUserAuthenticationResponse failOthers(String reason) {
        return new CheckUserAuthenticationResponse(RESULT.OTHERS, reason, null, null, null, null);
    }

    public static CheckUserAuthenticationResponse failBlockedWait(String reason) {
        return new CheckUserAuthenticationResponse(RESULT.BLOCKED_WAIT, reason, null, null, null, null);
    }
}
