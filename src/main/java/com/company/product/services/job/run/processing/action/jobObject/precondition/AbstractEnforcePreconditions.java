/*
 * Shared base for job-object precondition actions. runIctOnJobObject produces a check response,
 * either reused from storage-snapshot info or computed by the ICT service. It stores the response
 * as action state on the run context and can plan a refresh of an inaccessible source's discovery
 * item. checkSourceRepository resolves the repository actually holding the source data and
 * confirms it is attached. Every repository check first interrupts interruptible maintenance on
 * that repository, then delegates the attachment check and alarm to JobRunPreConditionsService.
 * Subclasses can override ignoreParentEntityStateDuringIct to change how the ICT request is built.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractEnforcePreconditions extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected IctService ictService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected JobRunPreConditionsService jobRunPreConditionsService;

    /**
     * Whichever path produces the response, it is recorded on the context before any flag is
     * inspected, so later actions see the result even if the discovery-item handling below fails.
     */
    protected RunIctOnSourceObjectResponse runIctOnJobObject(SourceObject sourceObject, Job job, Identifiable sourceItem, JobObjectRunContext jobObjectRunContext) throws IctServiceException {
        RunIctOnSourceObjectResponse response;

        // if a storage snapshot info is present, reuse its ict response instead of running ict again
        StorageSnapshotVmInfo storageSnapshotVmInfo = getStorageSnapshotVmInfo(jobObjectRunContext);


        if (storageSnapshotVmInfo != null) {
            response = storageSnapshotVmInfo.getIctOnSourceObject();
        } else {
            // ignoreParentEntityStateDuringIct is a subclass hook that defaults to false. Here it
            // decides a flag on the request.
            RunIctOnSourceObjectRequest runIctOnSourceObjectRequest = new RunIctOnSourceObjectRequest()
                    .setReason(IctService.REASON.JOB_RUN)
                    .setSourceObject(sourceObject)
                    .setSourceObjectParent(job)
                    .setIgnoreParentEntityStateDuringIct(ignoreParentEntityStateDuringIct())
                    .setActivity(activity);

            // the check walks the source item's inventory (host, pool, disks): one read for all of it
            try {
                response = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        return (T) ictService.runIctOnSourceObject(runIctOnSourceObjectRequest);
                    }
                });
            } catch (IctServiceException e) {
                // An IctServiceException is rethrown unchanged, and any other checked exception
                // from the closure is wrapped in one, so callers only have to handle
                // IctServiceException.
                throw e;
            } catch (Exception e) {
                throw new IctServiceException(e);
            }
        }

        jobObjectRunContext.addActionState(new IctJobObjectState(response));

        // The removal planning applies only to sources that are invalid or missing and whose item
        // implements DiscoveryItemAware. Any other item is left alone, even with those flags set.
        if ((response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID) || response.hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST)) &&
                sourceItem instanceof DiscoveryItemAware) {
            try {
                // Off unless the setting is explicitly true, because the default passed is false.
                boolean autoRemoveNotFoundOrInvalid = settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);
                if (autoRemoveNotFoundOrInvalid) {
                    gr.read(() -> {
                        Identifiable source = gr.reattach(sourceItem);
                        // The discovery item is read from the reattached source, not from the
                        // sourceItem argument.
                        String diVid = InventoryTypeService.toVid(((DiscoveryItemAware) source).getDiscoveryItem());

                        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                        // The refresh is only queued on the parent job run's post-run actions.
                        // Nothing is updated here.
                        jobRunContext.getPostRunActions().getDiToUpdate().add(diVid);
                    });
                    alerter.l7info("services.jobrunner.jo.action.preconditions.planning.di.refresh");
                }
            } catch (Exception e) {
                // Errors while planning the refresh are logged and swallowed, so the ICT response
                // is still returned.
                alerter.error(e);
            }
        }

        return response;
    }

    protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws Exception {
        // Resolves the vid of the repository holding the source data. For a plain repository this
        // is the backup object's own repository. For a federated one it is the actual repository
        // of the requested savepoint, or of the last savepoint when none is requested. If neither
        // exists, the federated repository itself is used.
        String sourceStorageVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                BackupRepository localBr = gr.reattach(sourceItem.getRepository());
                if (localBr.isFederatedRepository()) {
                    Savepoint savepoint = sourceObject.getSavepointVid() != null ?
                            InventoryUtils.get(gr, sourceObject.getSavepointVid()) : null;
                    if (savepoint == null) {
                        savepoint = sourceItem.getLastSavepoint();
                    }
                    if (savepoint != null) {
                        localBr = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                    }
                }

                return (T) InventoryTypeService.toVid(localBr);
            }
        });

        // isTarget is false here, since this checks the source side. A detached or inconsistent
        // source repository gives a failure that cannot be retried.
        if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceStorageVid, false)) {
            return RunJobObjectActionResponse.failed()
                    .setReason(Lang.toKey("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent"))
                    .setCanRetry(false);
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Maintenance is interrupted outside the closure and before the attachment check, so the check
     * sees the repository after any space-reclaim interruption has been requested.
     */
    protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget) throws Exception {
        // check repo in maintenance mode
        checkAndInterruptMaintenance(storageVid);

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
                BackupRepository targetStorage = InventoryUtils.getExisting(gr, storageVid);
                return (T) checkAndAlarmRepoAttached(job, sourceItem, targetStorage, isTarget);
            }
        });
    }

    /**
     * Throws if the vid has no existing repository, through getExisting.
     */
    protected void checkAndInterruptMaintenance(String storageVid) throws Exception {
        BackupRepository br = InventoryUtils.getExisting(gr, storageVid);
        checkAndInterruptMaintenance(br);
    }

    protected void checkAndInterruptMaintenance(BackupRepository br) throws Exception {
        br = gr.reattach(br);
        StateInfo stateInfo = br.getStateInfo();
        // Space reclaim is interrupted only when the state info reports it can be interrupted.
        // Otherwise the method does nothing.
        if (stateInfo.canBeInterrupted()) {
            try {
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest()
                        .setBr(br)
                        .setReason(Lang.get("services.backup.maintenance.stop.reason.by.job"));
                backupService.interruptSpaceReclaim(request);
            } catch (BackupServiceException e) {
                // Interrupt failures are logged and not rethrown, so the attachment check still
                // runs. Exceptions of any other type do propagate.
                alerter.error(e);
            }
        }
    }

    /**
     * Passes this action's activity to the shared preconditions service, which performs the check
     * and raises any alarm.
     */
    protected Boolean checkAndAlarmRepoAttached(final Job job, final Identifiable sourceItem, final BackupRepository repository, final boolean isTarget) {
        return jobRunPreConditionsService.checkAndAlarmRepoAttached(activity, job, sourceItem, repository, isTarget);
    }

    protected boolean ignoreParentEntityStateDuringIct() {
        return false;
    }
}
