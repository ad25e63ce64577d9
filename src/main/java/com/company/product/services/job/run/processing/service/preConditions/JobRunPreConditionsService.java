/*
 * Runs the pre-run checks a job makes against a backup repository and its target backup, raising
 * an alarm through the job alerter whenever a check fails. checkAndAlarmRepoAttached runs four
 * private checks in a fixed order (license, attached, consistent, free space) and stops at the
 * first failure, so a call raises at most one alarm. checkTargetBackup reads the target backup and
 * its savepoints through gr; when a problem is found it raises an alarm, clears the source
 * object's custom state and saves that object. The two removal methods each take an exclusive lock
 * on the source item, delete volatile objects of the given types and always release a granted lock
 * in a finally block.
 */
package com.company.product.services.job.run.processing.service.preConditions;

import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError102;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError155;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError40;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError43;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError85;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError9;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex140;
import com.company.product.services.licensing.events.RepositoryNotLicensedAlarm;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobRunPreConditionsService {
    /**
     * Resolver used to read inventory objects, reattach the target backup inside a read closure
     * and persist changed source objects.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The qualifier picks the job alerter; every alarm and logged exception in this service goes
     * through it.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Supplies the minimum free space threshold, in bytes, for the free space check on target
     * repositories.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    private LockService lockService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    private BackupService backupService;

    /**
     * Runs check repo attached + checkRepo consistent checks
     *
     * @param activity  The Activity to which the current object part is mapped
     * @param job       The Job under which check runs
     * @param sourceItem The Object to check
     * @param repository    The BackupRepository used in given activity
     * @param isTarget If we're checking the target repository, free space check will be applied
     * @return TRUE if all checks passed, FALSE otherwise
     * */
    public Boolean checkAndAlarmRepoAttached(final EventConstants.ACTIVITY activity,
                                             final Job job,
                                             final Identifiable sourceItem,
                                             final BackupRepository repository,
                                             final boolean isTarget) {
        // The license check runs first, so an unlicensed repository is reported only as
        // unlicensed, even if it is also detached or inconsistent.
        if(!checkRepositoryLicense(activity, job, sourceItem, repository)) {
            return Boolean.FALSE;
        }

        if(!checkAttached(activity, job, sourceItem, repository)) {
            return Boolean.FALSE;
        }

        if(!checkConsistent(activity, job, sourceItem, repository)) {
            return Boolean.FALSE;
        }

        if(!checkFreeSpace(activity, job, sourceItem, repository, isTarget)) {
            return Boolean.FALSE;
        }

        // TRUE is returned only when all four checks passed; each failing check has already raised
        // its own alarm, so callers only need to act on the result.
        return Boolean.TRUE;
    }

    private boolean checkAttached(EventConstants.ACTIVITY activity,
                                  Job job,
                                  Identifiable sourceItem,
                                  BackupRepository repository) {
        // When the repository has a transporter host that was auto-powered off, the attached flag
        // is not checked and this check passes; the consistency and free space checks still run
        // afterwards.
        if (repository.getTransporterHost() != null &&
                repository.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
            return true;
        }

        // A detached repository gets EventError40 if the user detached it, otherwise EventError43,
        // which also carries the stored detach reason.
        if (!repository.getStateInfo().getAttached()) {
            alarm(repository.getStateInfo().isDetachedByUser() ?
                    new EventError40(job, sourceItem, repository,
                            describe(activity, job, InventoryTypeService.toVid(sourceItem))) :
                    new EventError43(job, sourceItem, repository,
                            describe(activity, job, InventoryTypeService.toVid(sourceItem)),
                            repository.getStateInfo().getDetachReason()));

            return false;
        }

        return true;
    }

    private boolean checkFreeSpace(EventConstants.ACTIVITY activity,
                                   Job job,
                                   Identifiable sourceItem,
                                   BackupRepository repository,
                                   boolean isTarget) {
        // Only a target repository with stats is checked; a source repository, or one with null
        // stats, passes without reading the setting.
        if (isTarget && repository.getStats() != null) {
            Long minFreeSpaceByte = this.settingsService.getLongValue(
                    "system.repository.min.free.space.byte"
            );

            // When isFreeLowerAbs reports true for the configured byte threshold, EventError27 is
            // raised carrying that threshold.
            if (repository.getStats().isFreeLowerAbs(minFreeSpaceByte)) {
                alarm(new EventError27(job, sourceItem, repository, minFreeSpaceByte,
                        describe(activity, job, InventoryTypeService.toVid(sourceItem))));

                return false;
            }

            return true;
        }

        return true;
    }

    private boolean checkRepositoryLicense(EventConstants.ACTIVITY activity,
                                           Job job,
                                           Identifiable sourceItem,
                                           BackupRepository repository) {
        // Unlike the other checks, this alarm goes out under SOURCE.JOB rather than JOB_EXECUTION,
        // and its descriptor is built without the source item's vid.
        if(!backupService.checkRepositoryLicense(repository)) {
            alerter.alarmError(EventConstants.SOURCE.JOB,
                    new RepositoryNotLicensedAlarm(job, sourceItem, repository,
                            describe(activity, job), brandingResolver));
            return false;
        }

        return true;
    }

    private boolean checkConsistent(EventConstants.ACTIVITY activity,
                                     Job job,
                                    Identifiable sourceItem,
                                     BackupRepository repository) {
        StateInfo stateInfo = repository.getStateInfo();

        // An inconsistent repository whose maintenance was interrupted gets EventError155;
        // otherwise EventError85 is raised, carrying the repository's self-heal setting.
        if (!stateInfo.getConsistent()) {
            alarm(stateInfo.getMaintenanceInterrupted() ?
                    new EventError155(job, sourceItem, repository, brandingResolver,
                            describe(activity, job, InventoryTypeService.toVid(sourceItem))) :
                    new EventError85(job, sourceItem, repository,
                            repository.getMaintenanceInfo().getSelfHealDesired(),
                            describe(activity, job, InventoryTypeService.toVid(sourceItem))));
            return false;
        }

        return true;
    }

    public void checkTargetBackup(final EventConstants.ACTIVITY activity,
                                   final Job job,
                                   final SourceObject sourceObject) throws SavepointServiceException {
        // The target backup is read before the storage comparison, so getExisting runs even when
        // the checks below are skipped.
        BackupObject targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

        // When the target storage vid differs from the current target storage vid, no target
        // checks run and nothing is alarmed or saved.
        if (!sourceObject.getTargetStorageVid().equals(sourceObject.getTargetStorageCurrentVid())) {
            return;
        }

        StorageType targetStorageType = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());

        // Only storage that is a BackupRepository is checked; any other storage type leaves the
        // source object untouched.
        if(targetStorageType instanceof BackupRepository) {
            BackupRepository backupRepository = (BackupRepository) targetStorageType;
            // A target whose condition is not found, or whose savepoints are all corrupted or not
            // found, is handled as a missing backup; the last-savepoint check below is not reached
            // in that case.
            if(targetItem.getCondition().isNotFound() ||
                    savepointService.allSavepointsCorruptedOrNotFound(targetItem)) {
                handleTargetBackupNotFound(job, sourceObject, targetItem, activity);
            }
            else {
                // The pair's first value tells whether the last savepoint is corrupted or not
                // found, and its second value gives its check state.
                Pair<Boolean, Savepoint.CHECK_STATE> corruptedInfo = savepointService.getLastSavepointCorruptedOrNotFound(targetItem);

                if(corruptedInfo.getOne()) {
                    handleLastSavepointCorruptedOrNotFound(job, sourceObject, targetItem, activity,
                            backupRepository, corruptedInfo.getTwo());
                }
            }
        }
    }

    private void handleTargetBackupNotFound(final Job job,
                                            SourceObject sourceObject,
                                            BackupObject targetBackupObject,
                                            EventConstants.ACTIVITY activity) {
        // The anonymous closure can only capture a final variable, and targetBackupObject is
        // reassigned below, so a final copy is passed into the closure.
        final BackupObject finalTargetBackupObject = targetBackupObject;
        try {
            // Reattaches the backup and initializes its repository inside a read closure. If this
            // throws, the error is only logged and the alarm below is built with the object as it
            // was passed in.
            targetBackupObject = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    BackupObject localTargetItem = gr.reattach(finalTargetBackupObject);

                    gr.initialize(localTargetItem.getRepository());

                    return (T) localTargetItem;
                }
            });
        }
        catch(Exception e) {
            alerter.error(e);
        }

        // The source item is resolved with get rather than getExisting.
        Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());

        alarm(new EventError9(job, sourceItem, targetBackupObject,
                describe(activity, job, InventoryTypeService.toVid(sourceItem))));

        // reset error set on JO
        sourceObject.setCustomState(null);
        // Clearing the target vid, together with the custom state, detaches the source object from
        // the missing backup; the save below persists both changes.
        sourceObject.setTargetVid(null);

        gr.save(sourceObject);
    }

    private void handleLastSavepointCorruptedOrNotFound(final Job job,
                                                        final SourceObject sourceObject,
                                                        BackupObject targetItem,
                                                        EventConstants.ACTIVITY activity,
                                                        final BackupRepository backupRepository,
                                                        final Savepoint.CHECK_STATE savepointState) {
        // Repositories using incremental with full backup get EventJoex140, whose flag is true
        // only when the state is CORRUPTED; for example, a NOT_FOUND state sends false. Other
        // repositories get EventError102, built without the source vid.
        if(backupRepository.isIncrementalWithFullBackup()) {
            boolean isCorrupted = savepointState.equals(Savepoint.CHECK_STATE.CORRUPTED);
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            alarm(new EventJoex140(job, targetItem, describe(activity, job, InventoryTypeService.toVid(sourceItem)), isCorrupted));
        }
        else {
            alarm(new EventError102(job, sourceObject, describe(activity, job)));
        }

        // Only the custom state is cleared here; unlike the missing-backup case, the target vid
        // stays set.
        sourceObject.setCustomState(null);

        gr.save(sourceObject);
    }

    /**
     * Removes temporary snapshots of one type under the source item. If the lock is not granted, a
     * warning is logged and nothing is removed. Removal errors are logged and not rethrown, but an
     * exception thrown while locking does propagate.
     */
    public void removeSourceVmTemporarySnapshots(Identifiable sourceItem,
                                                 HasTypeId snapshotType,
                                                 String vmIdentifier) {
        // The result is declared outside the try so that the finally block can see it; it stays
        // null if the lock call throws.
        LockResult lockResult = null;

        try {
            LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));
            lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true,
                    LockingConstants.LOCK_REASON.DELETE));

            if(lockResult.granted()) {
                try {
                    RemoveRequest removeRequest = new RemoveRequest()
                            .setParent(sourceItem)
                            .setParentIdentifier(vmIdentifier)
                            .setObjectTypes(CollectionUtils.arl(snapshotType));

                    volatileObjectService.removeVolatileObjects(removeRequest);
                }
                catch (Exception e) {
                    alerter.error(e);
                }
            }
            else {
                alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
            }
        }
        finally {
            // A lock is released only when it was actually granted; a refused or failed lock needs
            // no unlock.
            if(lockResult != null) {
                if(lockResult.granted()) {
                    lockService.unlock(lockResult.getUuid());
                }
            }
        }
    }

    /**
     * Same flow as removeSourceVmTemporarySnapshots, but the caller passes the full list of
     * volatile types to remove. It also reuses the same lock owner and skip message.
     */
    public void removeSourceVmTemporaryVolatiles(Identifiable sourceItem, List<HasTypeId> volatileTypes,
                                                 String vmIdentifier) {
        LockResult lockResult = null;

        try {
            LockOwner lockOwner = LockOwner.create(Lang.get("services.jobrunner.jo.action.preconditions.remove.temporary.snapshot.lock"));
            lockResult = lockService.lock(LockRequest.exclusive(sourceItem, lockOwner, true,
                    LockingConstants.LOCK_REASON.DELETE));

            if (lockResult.granted()) {
                try {
                    RemoveRequest removeRequest = new RemoveRequest()
                            .setParent(sourceItem)
                            .setParentIdentifier(vmIdentifier)
                            .setObjectTypes(volatileTypes);

                    volatileObjectService.removeVolatileObjects(removeRequest);
                } catch (Exception e) {
                    alerter.error(e);
                }
            } else {
                alerter.l7warn(Lang.get("services.jobrunner.jo.action.preconditions.skip.temporary.snapshot.removal"));
            }
        } finally {
            if(lockResult != null) {
                if(lockResult.granted()) {
                    lockService.unlock(lockResult.getUuid());
                }
            }
        }
    }

    /**
     * Sends the event as an error alarm under SOURCE.JOB_EXECUTION. The bounds require an event
     * that is both a BasicEvent and JobAware.
     */
    private <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Builds the descriptor from the activity and the job's hypervisor type alone, for events that
     * carry no source vid.
     */
    private JobTypeDescriptor describe(EventConstants.ACTIVITY activity, Job job) {
        return eventRenderingService.describe(activity, job.getHvType());
    }

    /**
     * Variant that adds the source item's vid to the descriptor; most alarms in this service use
     * it.
     */
    private JobTypeDescriptor describe(EventConstants.ACTIVITY activity, Job job, String sourceVid) {
        return eventRenderingService.describe(activity, job.getHvType(), sourceVid);
    }
}
