package com.company.product.services.hypervisor.core.integration;

import java.util.Objects;

/**
 * Pure decision outcome and statuses for proxy resolution.
 */
public final class ProxyTransporterResolution {

    private ProxyTransporterResolution() {}

    /**
     * Resolution outcome for a target.
     */
    public enum STATUS {
        NOT_MIRRORED,
        PENDING_EDIT,
        AUTHORITY_MISSING,
        AUTHORITY_PENDING,
        AUTHORITY_NULL,
        INVALID_MASTER_REF,
        LOOKUP_FAILED,
        ZERO_MATCHES,
        DUPLICATE_MATCHES,
        NOT_PROXY_CAPABLE,
        VALID
    }

    /**
     * Pure action derived from STATUS decision matrix.
     */
    public enum ACTION {
        SET,
        CLEAR,
        LEAVE
    }

    public record Decision(ACTION action, String targetVid, STATUS status) {}

    /**
     * Compute write action for a target from its resolution status and the resolved local proxy VID.
     *
     * @param localProxyVid required for VALID; ignored otherwise.
     */
    public static Decision decide(STATUS resolution, String localProxyVid) {
        // Only VALID sets and only AUTHORITY_NULL clears. Every other status leaves the current
        // value in place, including lookup failures, duplicate matches and a null resolution.
        if (STATUS.VALID == resolution) {
            if (localProxyVid == null) {
                throw new IllegalArgumentException("A resolved local proxy transporter VID is required for VALID.");
            }
            return new Decision(ACTION.SET, localProxyVid, resolution);
        }

        if (STATUS.AUTHORITY_NULL == resolution) {
            return new Decision(ACTION.CLEAR, null, resolution);
        }

        return new Decision(ACTION.LEAVE, null, resolution);
    }

    /**
     * Check whether action changes either live field or persisted input-beforeEdit field.
     */
    public static boolean requiresWrite(Decision decision, String currentProxyVid, String before) {
        // A write is needed when either the live value or the stored before-edit value differs
        // from the target. Example: SET "p1" with current "p1" and before null returns true, while
        // CLEAR with both null returns false.
        return switch (decision.action()) {
            case SET -> !Objects.equals(decision.targetVid(), currentProxyVid) || !Objects.equals(decision.targetVid(), before);
            case CLEAR -> currentProxyVid != null || before != null;
            case LEAVE -> false;
        };
    }
}
