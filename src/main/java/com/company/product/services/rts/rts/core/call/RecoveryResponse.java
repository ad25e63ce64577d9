/*
 * Carries the outcome of a recovery call: a failure flag, a reason text, optional session and
 * request identifiers and an interrupted flag. Static factories build success results with an
 * empty reason, or failure results whose reason is the exception's description from Utils. Lombok
 * supplies chained setters for other changes.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.utils.Utils;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RecoveryResponse {

    /**
     * Defaults to false, so a no-argument instance reads as a success until a setter marks it
     * failed.
     */
    private boolean isFailed = false;
    private String reason;
    private String sessionUuid;
    private String requestUuid;
    /**
     * None of the constructors or factories set this, so only a chained setter changes it from
     * false.
     */
    private boolean interrupted = false;

    public RecoveryResponse(final boolean isFailed, final String reason) {
        this.isFailed = isFailed;
        this.reason = reason;
    }

    public RecoveryResponse(final boolean isFailed, final String reason, final String sessionUuid, final String requestUuid) {
        this.isFailed = isFailed;
        this.reason = reason;
        this.sessionUuid = sessionUuid;
        this.requestUuid = requestUuid;
    }

    /**
     * Leaves reason null, unlike the success factories, which store an empty string.
     */
    public RecoveryResponse(final boolean isFailed) {
        this.isFailed = isFailed;
    }

    public static RecoveryResponse success(final String sessionUuid, final String requestUuid) {
        return new RecoveryResponse(false, "", sessionUuid, requestUuid);
    }

    public static RecoveryResponse success() {
        return new RecoveryResponse(false, "");
    }

    public static RecoveryResponse failed(final CommonException e) {
        return new RecoveryResponse(true, Utils.getDescription(e));
    }

    public static RecoveryResponse failed(final CommonException e, final String sessionUuid, final String requestUuid) {
        return new RecoveryResponse(true, Utils.getDescription(e), sessionUuid, requestUuid);
    }
}
