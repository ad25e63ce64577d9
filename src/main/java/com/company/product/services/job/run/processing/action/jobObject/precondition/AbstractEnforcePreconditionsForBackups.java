/*
 * Precondition checks for job objects whose source is a backup. Each check resolves the backup
 * repositories involved, calls the inherited checkAndInterruptMaintenance on them, and then asks
 * checkAndAlarmRepoAttached whether they are attached. A negative result becomes a failed,
 * non-retryable RunJobObjectActionResponse carrying a source or target reason key. Inventory reads
 * run inside gr.readAndReturn closures, so related entities are loaded and compared within one
 * read. Federated repositories are skipped by checkSourceAndTargetStorage, while
 * checkSourceRepository resolves them to the repository that actually holds the chosen savepoint.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;

public abstract class AbstractEnforcePreconditionsForBackups extends AbstractEnforcePreconditions {

    /**
     * Maintenance is checked on the source repository and, when the target storage is a backup
     * repository, on the target too. Attachment is then checked target first and source second, so
     * a detached target yields the target reason and marks the response as related to the target
     * repository. The source vid must point to a BackupObject, otherwise the casts throw
     * ClassCastException.
     */
    protected RunJobObjectActionResponse checkSourceAndTargetStorage(RunJobObjectActionRequest request) throws
            Exception {

        final Job job = request.getContext().getJob();
        final SourceObject sourceObject = request.getContext().getSourceObject();

        // This first read returns only the source object's repository; its maintenance check
        // happens after the closure, outside it.
        BackupRepository br = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                return (T)((BackupObject)sourceItem).getRepository();
            }

        });
        if (br != null) {
            checkAndInterruptMaintenance(br);
        }

        // A target storage of another StorageType, or none at all, gets neither a maintenance
        // check nor an attachment check.
        StorageType targetStorageType = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        if (targetStorageType instanceof BackupRepository) {
            checkAndInterruptMaintenance((BackupRepository)targetStorageType);
        }

        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

                if (targetStorageType instanceof BackupRepository) {
                    BackupRepository br = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
                    if (shouldCheckRepoAttached(br)) {
                        if (!checkAndAlarmRepoAttached(job, sourceItem, br, true)) {
                            return (T)RunJobObjectActionResponse.failed()
                                    .setReason(Lang.toKey("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent")).setCanRetry(false)
                                    .setRelatedToTargetRepository(true);
                        }
                    }
                }
                // Federated or null repositories are filtered out by shouldCheckRepoAttached, so
                // such a source goes straight to succeeded.
                BackupRepository br = ((BackupObject)sourceItem).getRepository();
                if (shouldCheckRepoAttached(br)) {
                    if (!checkAndAlarmRepoAttached(job, sourceItem, br, false)) {
                        return (T)RunJobObjectActionResponse.failed()
                                .setReason(Lang.toKey("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
                    }
                }
                return (T)RunJobObjectActionResponse.succeeded();
            }

        });
    }

    /**
     * True only for a non-null repository that is not federated; for example, a federated target
     * with a local source has only the source checked.
     */
    private boolean shouldCheckRepoAttached(BackupRepository br) {
        return br != null && !br.isFederatedRepository();
    }

    @Override
    protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws
            Exception {
        // Recovery tape backups skip the source check and always succeed.
        if (job.isRecoveryTapeBackup()) {
            return RunJobObjectActionResponse.succeeded();
        }
        String sourceStorageVid = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                BackupObject sourceItem = (BackupObject)InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                BackupRepository backupRepository = sourceItem.getRepository();
                // For a federated repository, the vid returned is the one of the repository
                // holding the savepoint. That savepoint is the one named by the source object's
                // savepoint vid if it resolves, otherwise the backup object's last savepoint.
                if (backupRepository.isFederatedRepository()) {
                    Savepoint savepoint = null;
                    if (sourceObject.getSavepointVid() != null) {
                        Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
                        savepoint = gr.get(Savepoint.class, spInfo.getTwo());
                    }
                    if (savepoint == null) {
                        savepoint = sourceItem.getLastSavepoint();
                    }
                    backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
                }
                return (T) InventoryTypeService.toVid(backupRepository);
            }

        });

        // Uses the String-based overload below, which also interrupts on maintenance for the
        // resolved repository.
        if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceStorageVid, false)) {
            return RunJobObjectActionResponse.failed()
                    .setReason(Lang.toKey("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent"))
                    .setCanRetry(false);
        }

        return RunJobObjectActionResponse.succeeded();
    }

    protected RunJobObjectActionResponse checkTargetRepository(final Job job, final String sourceVid, final String targetStorageVid) throws Exception {
        // Backup copies to tape skip the target check and always succeed.
        if (job.isBackupCopyToTape()) {
            return RunJobObjectActionResponse.succeeded();
        }

        if (!checkAndAlarmRepoAttached(job, sourceVid, targetStorageVid, true)) {
            return RunJobObjectActionResponse.failed()
                    .setReason(Lang.toKey("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent"))
                    .setCanRetry(false);
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Maintenance is checked for the storage vid before anything else. Both vids are then resolved
     * within one read and passed to the inherited entity-based overload. storageVid must name a
     * BackupRepository, because getExisting's result is assigned to that type.
     */
    @Override
    protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget) throws Exception {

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
     * Delegates to jobRunPreConditionsService, passing the inherited activity together with the
     * job and source object.
     */
    protected void checkTargetBackup(Job job, SourceObject sourceObject) throws SavepointServiceException {
        jobRunPreConditionsService.checkTargetBackup(activity, job, sourceObject);
    }
}
