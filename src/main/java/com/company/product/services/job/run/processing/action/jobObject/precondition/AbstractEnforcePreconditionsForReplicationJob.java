/*
 * Precondition step for replication and real-time replication job objects. run checks the source
 * repository when the source is a backup, runs ICT on the object, and turns a FAIL or SKIP result
 * into a failed or skipped response. It then reconciles the replica. A target VM reported not
 * found is forgotten if the hypervisor says it no longer exists. An existing replica is destroyed
 * when ICT forced an initial run, the target storage changed, or isTargetLuDifferent reports a
 * changed container. captureReplicaForgetContext and onReplicaForgotten are no-op hooks that
 * subclasses can override to act around a forgotten replica.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicaRemovedEvent;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractEnforcePreconditionsForReplicationJob extends AbstractEnforcePreconditions {

    /**
     * Why a replica is removed; NONE means keep it and has no reason text.
     */
    private enum REPLICA_REMOVAL_REASON {
        NONE, ICT, STORAGE, CONTAINER
    }

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION, Job.TYPE.REAL_TIME_REPLICATION);

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // Only backup sources get the repository check; a failure from it is returned
            // unchanged, before ICT runs.
            if (sourceItem instanceof BackupObject) {
                RunJobObjectActionResponse checkSourceResponse = checkSourceRepository(job, sourceObject);
                if (checkSourceResponse.isFail()) {
                    return checkSourceResponse;
                }
            }

            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);

            sourceObject = gr.reattach(sourceObject);

            VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            // False when there is no target VM; true only for a known target whose condition is
            // not found.
            boolean targetItemIsNotAccessible = targetItem != null && targetItem.getCondition().isNotFound();
            // On ICT failure, flag 1 is set for an inaccessible target before returning. A skip
            // returns without touching the flag. Both responses copy ICT's retry advice.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                if (targetItemIsNotAccessible) {
                    // flag 1: target VM not accessible
                    sourceObject.setFlag(1L, true);
                    gr.save(sourceObject);
                }
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            if (targetItemIsNotAccessible) {
                // The inventory says not found, so the hypervisor is asked directly. A missing VM
                // is forgotten by clearing the target vid and custom state, which makes the lookup
                // below return null and the step succeed. A VM that still exists only logs that it
                // came back.
                boolean vmExists = hypervisorDiscoveryService.exists(targetItem);
                String targetVmName = targetItem.getName();
                if (!vmExists) {
                    TransporterHost forgetContext = captureReplicaForgetContext(request, job, targetItem);
                    onReplicaForgotten(request, job, targetItem, forgetContext);
                    sourceObject.setTargetVid(null).setCustomState(null);
                    gr.save(sourceObject);
                    alerter.l7warn("services.jobrunner.jo.action.preconditions.replica.vm.forgetting", targetVmName, job.getName());
                } else {
                    alerter.l7info("services.jobrunner.jo.action.preconditions.vm.emerged.back", targetVmName);
                }
            }

            // Reached only when ICT neither failed nor skipped, so flag 1 is cleared here.
            sourceObject.setFlag(1L, false);
            gr.save(sourceObject);

            targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (targetItem == null) {
                return RunJobObjectActionResponse.succeeded();
            }

            // A FORCE_INITIAL ICT result makes the replica removable regardless of storage.
            REPLICA_REMOVAL_REASON removalReason = checkIfDifferentTarget(sourceObject,
                    response.getRun() == RunIctOnSourceObjectResponse.RUN.FORCE_INITIAL);
            if (removalReason != REPLICA_REMOVAL_REASON.NONE) {
                // The context is captured before destroyVirtualMachine, so the hook receives what
                // was gathered while the replica still existed.
                TransporterHost forgetContext = captureReplicaForgetContext(request, job, targetItem);
                try {
                    hypervisorDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest(targetItem));
                    alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION,
                            new ReplicaRemovedEvent(job, sourceItem, targetItem, getReasonText(removalReason)));
                } catch (Throwable t) {
                    // A failed destroy returns a retryable failure and skips the clearing below,
                    // so the target vid stays set for the next attempt.
                    return RunJobObjectActionResponse.failed(t)
                            .setCanRetry(true);
                }

                onReplicaForgotten(request, job, targetItem, forgetContext);
                sourceObject.setTargetVid(null).setCustomState(null);
                gr.save(sourceObject);
            }

            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            // Any Throwable in the step is reported through alerter and turned into a retryable
            // failure.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(true);
        }
    }

    /**
     * The default returns null; the value is only passed through to onReplicaForgotten.
     */
    protected TransporterHost captureReplicaForgetContext(RunJobObjectActionRequest request, Job job, VirtualMachine replica) {
        return null;
    }

    /**
     * Called after a replica is forgotten, either because it vanished or because it was destroyed,
     * and before the source object's target vid is cleared.
     */
    protected void onReplicaForgotten(RunJobObjectActionRequest request, Job job, VirtualMachine forgottenReplica, TransporterHost context) {
    }

    /**
     * Reasons are checked in priority order. A forced initial run gives ICT; otherwise a target
     * storage vid or path that differs from the current one gives STORAGE; then
     * isTargetLuDifferent gives CONTAINER; else NONE. Example: vid A with current vid B yields
     * STORAGE, while a null vid and a null path skip the storage comparison entirely.
     */
    private REPLICA_REMOVAL_REASON checkIfDifferentTarget(final SourceObject sourceObject, final boolean forceInitialRun) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                SourceObject reattachedSourceObject = gr.reattach(sourceObject);
                String targetStorageVid = reattachedSourceObject.getTargetStorageVid();
                String targetStoragePath = reattachedSourceObject.getTargetStoragePath();
                REPLICA_REMOVAL_REASON reason;
                if (forceInitialRun) {
                    reason = REPLICA_REMOVAL_REASON.ICT;
                } else if ((targetStorageVid != null && !targetStorageVid.equals(reattachedSourceObject.getTargetStorageCurrentVid())) || (targetStoragePath != null
                        && !targetStoragePath.equals(reattachedSourceObject.getTargetStorageCurrentPath()))) {
                    reason = REPLICA_REMOVAL_REASON.STORAGE;
                } else {
                    if (isTargetLuDifferent(reattachedSourceObject)) {
                        reason = REPLICA_REMOVAL_REASON.CONTAINER;
                    } else {
                        reason = REPLICA_REMOVAL_REASON.NONE;
                    }
                }
                return (T) reason;
            }
        });
    }

    /**
     * Consulted only when neither a forced initial run nor a storage change applies, inside a gr
     * read on the reattached source object.
     */
    protected abstract boolean isTargetLuDifferent(SourceObject sourceObject);

    /**
     * Maps a removal reason to localised text for the ReplicaRemovedEvent.
     */
    private String getReasonText(REPLICA_REMOVAL_REASON removalReason) {
        String text;
        switch (removalReason) {
            case ICT:
                text = Lang.get("services.jobrunner.jo.action.preconditions.remove.reason.ict");
                break;
            case STORAGE:
                text = Lang.get("services.jobrunner.jo.action.preconditions.remove.reason.storage");
                break;
            case CONTAINER:
                text = Lang.get("services.jobrunner.jo.action.preconditions.remove.reason.container");
                break;
            default:
                // NONE would land here, but run calls this only for a reason other than NONE.
                throw new FeatureNotSupportedException("reason not supported: " + removalReason);
        }
        return text;
    }

}
