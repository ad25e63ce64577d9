/*
 * Provides the shared base for job actions that back up from a storage-array snapshot. Each run's
 * state is a BackupFromStorageSnapshotInfo stored as action state in the JobRunContext, and when
 * it is absent the action is skipped. Failure handling always cleans up first: it removes the
 * VM-level snapshots on the source VMs, then removes the array snapshot through the device
 * integration picked by storage type, then drops the state from the context. After cleanup, the
 * job's backup-from-storage-snapshot mode decides whether the action fails without retry or
 * reports an alarm and lets the run continue. Subclasses can also mark one source VM's execution
 * step as failed and release its transporter load.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError253;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError294;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError295;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractStorageSnapshotAction extends AbstractJobAction implements SupportsMainRun {

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected SnapshotService snapshotService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Only backup jobs qualify; subclasses pass this set to assertSupportedJob.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP
    );

    /**
     * Hypervisor types whose obsolete volatile objects are swept before a new array snapshot is
     * created.
     */
    protected static final List<CommonConstants.HvType> SUPPORTED_HV_TYPE = CollectionUtils.arl(
            CommonConstants.HvType.HPE3PAR, CommonConstants.HvType.HPE_NIMBLE, CommonConstants.HvType.NETAPP
    );

    /**
     * The info object is the only signal used: once cleanup removes it from the context, every
     * later action in the run skips.
     */
    protected boolean isSkipStorageSnapshotAction(final JobRunContext jobRunContext) {
        return getBackupFromStorageSnapshotInfo(jobRunContext) == null;
    }

    protected RunJobActionResponse handleActionFailed(final Job job,
                                                      final JobRunContext jobRunContext,
                                                      final String reason) {

        return handleActionFailed(job, jobRunContext, reason, false);
    }

    /**
     * Cleanup runs before the outcome is decided, so either way the storage snapshot is gone and
     * later actions skip. For example, with forceFailed false and a mode other than
     * FAIL_ON_ERRORS, the result is EventError295 and a success response, so the job goes on
     * without the array snapshot.
     */
    protected RunJobActionResponse handleActionFailed(final Job job,
                                                      final JobRunContext jobRunContext,
                                                      final String reason,
                                                      final boolean forceFailed) {

        cleanupStorageSnapshot(job, jobRunContext);
        if (forceFailed || isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError294(job, reason));
            // A forced or mode-required failure is not retryable, because cleanup has already
            // discarded the snapshot state a retry would need.
            return RunJobActionResponse.failed().setCanRetry(false);
        }

        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError295(job, reason));
        return RunJobActionResponse.succeeded();
    }

    /**
     * The order matters: VM snapshots are removed before the array snapshot, and the state is
     * removed last. The state is removed even when deleting the array snapshot failed, because
     * that method only raises an alarm.
     */
    protected void cleanupStorageSnapshot(final Job job,
                                          final JobRunContext jobRunContext) {

        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.cleanup.starting");
        final BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);
        if (storageSnapshotInfo != null) {
            cleanupVmSnapshot(job, storageSnapshotInfo);
            cleanupStorageSnapshot(job, storageSnapshotInfo);
            jobRunContext.removeActionState(BackupFromStorageSnapshotInfo.class);
        }

        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.cleanup.success");
    }

    /**
     * Handles only entries that have an original snapshot id, whose source VM still resolves in
     * inventory, and that are not yet marked as cleaned. A hypervisor error is logged and the loop
     * moves on to the next VM, leaving that entry unmarked so a later pass can try again.
     */
    protected void cleanupVmSnapshot(final Job job,
                                     final BackupFromStorageSnapshotInfo storageSnapshotInfo) {

        final Map<String, StorageSnapshotVmInfo> vmInfoMap = storageSnapshotInfo.getVms();
        if (vmInfoMap != null && !vmInfoMap.isEmpty()) {

            for (Map.Entry<String, StorageSnapshotVmInfo> entry : vmInfoMap.entrySet()) {

                final StorageSnapshotVmInfo vmInfo = entry.getValue();

                final String sourceVid = vmInfo.getVid();
                final String snapshotId = vmInfo.getOriginalSnapshotId();
                final VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);

                if (snapshotId != null && sourceVm != null && !vmInfo.isCleanupOriginalSnapshot()) {

                    try {

                        snapshotService.destroySnapshot(sourceVm, snapshotId);
                        reportRemovalVolatileObjectForSnapshot(job, sourceVm, snapshotId);

                        // Marking the entry stops a repeated cleanup pass from destroying the same
                        // snapshot a second time.
                        vmInfoMap.get(sourceVid).makeCleanupOriginalSnapshot();
                    } catch (final HypervisorDiscoveryServiceException e) {
                        alerter.error(e);
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless both the storage vid and the snapshot id are set, so it is a no-op when
     * no snapshot was ever created. The exported volume id is passed along so the device
     * integration can handle it during removal.
     */
    protected void cleanupStorageSnapshot(final Job job,
                                          final BackupFromStorageSnapshotInfo storageSnapshotInfo) {

        final CommonConstants.StorageSnapshotDeviceType storageType = storageSnapshotInfo.getStorageType();
        final String storageSnapshotId = storageSnapshotInfo.getStorageSnapshotId();
        final String storageVid = storageSnapshotInfo.getStorageVid();
        if (storageVid != null && storageSnapshotId != null) {

            alerter.l7info(
                    Options.prefixedBy(job),
                    "storage.snapshot.services.jobrunner.job.action.storage.snapshot.remove",
                    storageSnapshotId,
                    storageType
            );

            final StorageSnapshotDeviceServiceIntegration integration =
                    integrationLocatorService
                            .getIntegrations(StorageSnapshotDeviceServiceIntegration.class)
                            .get(storageType);

            final DoStorageSnapshotActionRequest removeSnapshotActionRequest =
                    DoStorageSnapshotActionRequest.destroySnapshotRequest(
                            storageVid,
                            storageSnapshotId,
                            storageSnapshotInfo.getExportedVolumeId()
                    );

            final DoStorageSnapshotActionResponse response = integration.doSnapshot(removeSnapshotActionRequest);
            if (response.isFailed()) {
                // On failure the snapshot id is kept, so a later call on the same info object will
                // try the removal again.
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventError253(job, storageSnapshotInfo.getStorageSnapshotName()));
            } else {

                alerter.l7info(
                        Options.prefixedBy(job),
                        "storage.snapshot.services.jobrunner.job.action.storage.snapshot.remove.success",
                        storageSnapshotId,
                        storageType
                );
                // Clearing the id makes any later call, such as the one in post-run, a no-op.
                storageSnapshotInfo.setStorageSnapshotId(null);
            }
        }
    }

    /**
     * Only FAIL_ON_ERRORS makes a storage-snapshot problem fatal; every other mode is treated as a
     * fallback that lets the job continue.
     */
    protected boolean isFailedActionWhenCanNotUseStorageSnapshot(final JobOptions options) {
        return JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS == options.getBackupFromStorageSnapshotMode();
    }

    /**
     * Requires ExecutionStepState in the context, because its result is used without a null check.
     * Only the first step whose source vid matches and that is still in RUN is switched to FAIL;
     * steps already failed or of another run type are left as they are.
     */
    protected void failedActionForSourceVm(final JobRunContext jobRunContext,
                                           final String sourceVid) {

        alerter.l7info(
                Options.prefixedBy(jobRunContext.getJob()),
                "storage.snapshot.services.jobrunner.job.object.failed.update",
                sourceVid
        );

        final ExecutionStepState executionStepState = jobRunContext.getActionState(ExecutionStepState.class);
        for (Map.Entry<String, ExecutionStepMetadata> entry : executionStepState.getJobObjectToStep().entrySet()) {

            final ExecutionStepMetadata executionStepMetadata = entry.getValue();
            final String executionSourceVid = executionStepMetadata.getSrcInfo().getVid();
            final String transporterLoadIdentifier = entry.getKey();

            if (executionSourceVid.equals(sourceVid) && ExecutionStepMetadata.RUN_TYPE.RUN == executionStepMetadata.getRunType()) {

                executionStepMetadata.setRunType(ExecutionStepMetadata.RUN_TYPE.FAIL);
                // The step map key also serves as the key into the transporter load map, which is
                // how the matching load is found.
                removeTransporterLoadForSourceVm(jobRunContext, transporterLoadIdentifier);
                break;
            }
        }
    }

    /**
     * If no load was recorded for this key, there is nothing to release.
     */
    private void removeTransporterLoadForSourceVm(final JobRunContext jobRunContext,
                                                  final String transporterLoadIdentifier) {

        final ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);

        final LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(transporterLoadIdentifier);
        if (loadResult == null) {
            return;
        }

        transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
    }

    /**
     * Picks the integration by the VM's own hypervisor type, not by the job's type.
     */
    private void reportRemovalVolatileObjectForSnapshot(final Job job,
                                                        final VirtualMachine vm,
                                                        final String snapshotId) {

        final StorageSnapshotServiceIntegration integration =
                integrationLocatorService
                        .getIntegrations(StorageSnapshotServiceIntegration.class)
                        .get(vm.getHvType());

        integration.reportRemovalSnapshotVolatileObject(job, vm, snapshotId);
    }

    protected BackupFromStorageSnapshotInfo getBackupFromStorageSnapshotInfo(final JobRunContext jobRunContext) {
        return jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
    }

    /**
     * Delegates the check to the integration selected by the job's hypervisor type, passing the
     * whole run context.
     */
    protected boolean isAllSourceVmTemplate(final JobRunContext jobRunContext) {

        final StorageSnapshotServiceIntegration integration =
                integrationLocatorService
                        .getIntegrations(StorageSnapshotServiceIntegration.class)
                        .get(jobRunContext.getJob().getHvType());

        return integration.isAllSourceVmTemplate(jobRunContext);
    }
}
