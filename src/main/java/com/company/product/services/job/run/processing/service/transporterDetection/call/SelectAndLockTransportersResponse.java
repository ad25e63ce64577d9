/*
 * Builds selection results only through static factories, each setting the result state inherited
 * from Response. fail sets FAILED with a retry flag and an optional reason, and stopped sets
 * STOPPED. success sets FINISHED with the chosen transporters, load map, load request id and
 * locks. On failed or stopped results the transporter, id and lock fields stay null and the load
 * map stays empty.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.Map;

/**
 * Result of a transporter selection for one job object: the chosen source and target transporters
 *, the load allocated on them, the id of the load request, and the locks
 * taken. A failure says whether trying again can help.
 */
public class SelectAndLockTransportersResponse extends Response {

    /**
     * Has meaning only for failures; it stays false on stopped and successful results.
     */
    private boolean canRetry;
    private TransporterHost sourceTransporter;
    private TransporterHost targetTransporter;
    /**
     * Starts as an immutable empty map and success replaces a null argument with one, so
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

    public static SelectAndLockTransportersResponse fail(boolean canRetry, String reason) {
        // Reuses fail(canRetry) so the result and retry flag are set the same way, then adds the
        // reason text.
        SelectAndLockTransportersResponse response = fail(canRetry);
        response.setReason(reason);
        return response;
    }

    /**
     * A stop is not reported as retryable, since canRetry keeps its default false.
     */
    public static SelectAndLockTransportersResponse stopped() {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.setResult(RESULT.STOPPED);
        return response;
    }

    public static SelectAndLockTransportersResponse success(TransporterHost sourceTransporter, TransporterHost targetTransporter,
            Map<Long, LoadDetailsHolder> allocatedLoad, Long loadRequestId, LockContainer lockContainer) {
        SelectAndLockTransportersResponse response = new SelectAndLockTransportersResponse();
        response.sourceTransporter = sourceTransporter;
        response.targetTransporter = targetTransporter;
        response.allocatedLoad = allocatedLoad == null ? Collections.emptyMap() : allocatedLoad;
        response.loadRequestId = loadRequestId;
        response.lockContainer = lockContainer;
        response.setResult(RESULT.FINISHED);
        return response;
    }

    /**
     * Maps success onto the inherited finished state, which among these factories only success
     * sets.
     */
    public boolean isSuccess() {
        return isFinished();
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public TransporterHost getSourceTransporter() {
        return sourceTransporter;
    }

    public TransporterHost getTargetTransporter() {
        return targetTransporter;
    }

    /**
     * Returns the stored map itself, so callers get the same instance that was passed to success.
     */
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
