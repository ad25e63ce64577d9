/*
 * Instances are meant to come from the static fail and success factories. These set the result
 * inherited from Response, and isSuccess reads that result back as isFinished. A failure carries
 * only canRetry and an optional reason, leaving the transporters, load request id and lock null.
 * The class has no setters of its own, so the chosen transporters and allocations are fixed once a
 * factory returns.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.Map;

/**
 * Transporters chosen for a bare-metal recovery, as the plugin sees them: the one that reads the
 * backup (source) and the one running on the booted machine (target), with the load allocated on
 * them, the id of the load request and the recovery point lock. A failure says whether trying
 * again can help.
 */
public class SelectAndLockTransportersResponse extends Response {

    /**
     * False unless fail sets it, so a successful response always reports false.
     */
    private boolean canRetry;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    /**
     * Starts as an immutable empty map, and success replaces null with the same, so
     * getAllocatedLoad never returns null.
     */
    private Map<Long, LoadDetailsHolder> allocatedLoad = Collections.emptyMap();
    private Long loadRequestId;
    private LockContainer lockContainer;

    public static SelectAndLockTransportersResponse fail(boolean canRetry) {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.canRetry = canRetry;
        response.setResult(RESULT.FAILED);
        return response;
    }

    /**
     * Builds on fail(canRetry) and then adds the reason shown to the user.
     */
    public static SelectAndLockTransportersResponse fail(boolean canRetry, String reason) {
        SelectAndLockTransportersResponse response = fail(canRetry);
        response.setReason(reason);
        return response;
    }

    public static SelectAndLockTransportersResponse success(TransporterHostInfo sourceTransporter, TransporterHostInfo targetTransporter,
            Map<Long, LoadDetailsHolder> allocatedLoad, Long loadRequestId, LockContainer lockContainer) {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.sourceTransporter = sourceTransporter;
        response.targetTransporter = targetTransporter;
        // Null input is normalised to an empty map to keep the non-null rule of this field.
        response.allocatedLoad = allocatedLoad == null ? Collections.emptyMap() : allocatedLoad;
        response.loadRequestId = loadRequestId;
        response.lockContainer = lockContainer;
        // FINISHED is the result isSuccess tests. A response that fail built stays FAILED and so
        // is not a success.
        response.setResult(RESULT.FINISHED);
        return response;
    }

    /**
     * Success is the inherited finished state, not a field of this class.
     */
    public boolean isSuccess() {
        return isFinished();
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public Long getLoadRequestId() {
        return loadRequestId;
    }

    public LockContainer getLockContainer() {
        return lockContainer;
    }
}
