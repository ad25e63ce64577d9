/*
 * Carries the outcome of choosing and locking a pair of transporter hosts for a job run. Callers
 * build it through the static factories rather than the constructor. Failure results keep an empty
 * allocated-load map and no hosts. Success results hold the source and target hosts, the allocated
 * load, the load request id and the lock container. The setters return this instance so a factory
 * can chain them, and the chain ends in setters inherited from Response, so each factory casts the
 * result back to this type.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.Map;

public class SelectAndLockTransportersIoFilterResponse extends Response {

    /**
     * True only when a failure factory was given true; every success result sets it to false.
     */
    private boolean canRetry;
    /**
     * Set only by success, as a two-element array with the source host at index 0 and the target
     * host at index 1; null on failure results.
     */
    private TransporterHost[] transporterHosts;
    private LockContainer lockContainer;
    /**
     * Load allocated for this selection, keyed by a Long id; the failure factories set an empty
     * immutable map, so it is non-null on those results.
     */
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    /**
     * Id of the load request that produced the allocation; left null on failure results.
     */
    private Long loadRequestId;


    /**
     * Failure result with no reason text; canRetry tells the caller whether another selection
     * attempt may succeed.
     */
    public static SelectAndLockTransportersIoFilterResponse fail(boolean canRetry) {
        return ((SelectAndLockTransportersIoFilterResponse) new SelectAndLockTransportersIoFilterResponse()
                .setCanRetry(canRetry)
                .setAllocatedLoad(Collections.emptyMap())
                .setResult(RESULT.FAILED)
        );
    }

    /**
     * Same as fail(boolean) but also records a reason on the inherited Response field.
     */
    public static SelectAndLockTransportersIoFilterResponse fail(boolean canRetry, String reason) {
        return ((SelectAndLockTransportersIoFilterResponse) new SelectAndLockTransportersIoFilterResponse()
                .setCanRetry(canRetry)
                .setAllocatedLoad(Collections.emptyMap())
                .setResult(RESULT.FAILED)
                .setReason(reason)
        );
    }

    /**
     * Result is FINISHED; the lock container passed here holds the locks taken during selection,
     * which the receiver of this response then owns.
     */
    public static SelectAndLockTransportersIoFilterResponse success(TransporterHost source,
                                                                    TransporterHost target,
                                                                    Map<Long, LoadDetailsHolder> allocatedLoad,
                                                                    Long loadRequestId,
                                                                    LockContainer lockContainer) {
        return ((SelectAndLockTransportersIoFilterResponse) new SelectAndLockTransportersIoFilterResponse()
                .setCanRetry(false)
                .setTransporterHosts(new TransporterHost[]{source, target})
                .setLoadRequestId(loadRequestId)
                .setAllocatedLoad(allocatedLoad)
                .setLockContainer(lockContainer)
                .setResult(RESULT.FINISHED)
        );
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public SelectAndLockTransportersIoFilterResponse setAllocatedLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.allocatedLoad = allocatedLoad;
        return this;
    }

    /**
     * Protected, so outside code reads the flag through isCanRetry and cannot change it.
     */
    protected SelectAndLockTransportersIoFilterResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public SelectAndLockTransportersIoFilterResponse setTransporterHosts(final TransporterHost[] transporterHosts) {
        this.transporterHosts = transporterHosts;
        return this;
    }

    public TransporterHost[] getTransporterHosts() {
        return transporterHosts;
    }

    public LockContainer getLockContainer() {
        return lockContainer;
    }

    public SelectAndLockTransportersIoFilterResponse setLockContainer(LockContainer lockContainer) {
        this.lockContainer = lockContainer;
        return this;
    }

    public Long getLoadRequestId() {
        return loadRequestId;
    }

    public SelectAndLockTransportersIoFilterResponse setLoadRequestId(Long loadRequestId) {
        this.loadRequestId = loadRequestId;
        return this;
    }
}
