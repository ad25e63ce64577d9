package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.event.EventError77;
import com.company.product.services.backup.core.event.SavepointRemoveFailedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Savepoint remove operation abstract operation parent.
 *
 */
public abstract class AbstractRemoveBackupObjectSavepointOperation extends AbstractRepositoryOperation {

    /**
     * Used only when resetting job custom state after the latest savepoint is removed.
     */
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;


    /**
     * Common part for remove backup recovery points
     *
     * @param request     remove request
     * @param bulkRemoval is bulk remove
     * @return remove response
     * @throws BackupServiceException
     */
    protected RemoveSavepointsResponse runInternal(RemoveSavepointsRequest request, boolean bulkRemoval) throws BackupServiceException {
        LockContainer lock = null;
        BackupObject bo = gr.reattach(request.getBo());
        BackupRepository br = gr.reattach(bo.getRepository());
        List<Savepoint> spList = request.getSpList();
        try {
            if (!request.isValid()) {
                throw new BackupServiceException(Lang.get("services.backup.invalid.request"));
            }
            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.remove")); //$NON-NLS-1$
            // lock backup object(s)
            lock = lockExclusively(spList, bo, owner, LockingConstants.LOCK_REASON.DELETE_SAVEPOINT);
            // Reattached after the lock is taken, so the checks below read state that no other
            // removal can change.
            bo = gr.reattach(bo);
            br = gr.reattach(br);
            final boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            boolean hasBoBlocking = false;

// remove last savepoint (which remove bo) only if CONF[system.repository.remove.backups.recoverypoints] = true
            boolean isScheduleRetention = BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION.equals(request.getRemoveAction());
            if (isScheduleRetention) {
                for (final Savepoint sp : spList) {
                    OperationCheckResponse response = canRemove(bo, sp);
                    boolean hasBlockingItems = response.getBlockingItems() != null && !response.getBlockingItems().isEmpty();
                    boolean hasOwningJob = response.getOwningJob() != null;
                    if (hasBlockingItems || hasOwningJob) {
                        hasBoBlocking = true;
                        break;
                    }
                }
            }

            // The last-savepoint path is entered when the setting allows it, or for schedule
            // retention when no savepoint met a blocking job. Otherwise the object is never
            // removed here, even if its count reaches zero.
            if (canRemoveBackupObjectsUsedByJob || (!hasBoBlocking && isScheduleRetention)) {
                // check if we will delete the last recovery point
                Integer currentSavepointCount = backupObjectService.getSavepointCount(bo);
                // Equal counts are taken to mean this request removes every savepoint the object
                // has. Example: 3 stored and 3 requested takes this branch; 3 stored and 2
                // requested goes to the else branch.
                if (currentSavepointCount == spList.size()) {

                    // we won't allow last savepoint to be removed in case that related job is running
                    LockedStatus lockedStatus = lockService.getLockedStatus(bo);

                    // A running job blocks removal of the last savepoint. The null uuids tell the
                    // caller nothing was removed, and the lock is still released in finally.
                    if (LockUtils.isLockedByJobRun(lockedStatus)) {
                        // can't delete savepoint, job is running
                        alerter.l7info(Options.prefixedBy(bo), "services.backup.system.remove.last.savepoint.skipped");
                        // return empty removed savepoint
                        return new RemoveSavepointsResponse().setRemovedUuids(null);
                    }

                    alerter.l7info(Options.prefixedBy(bo), "services.backup.system.remove.last.savepoint.will.be.removed",
                            "system.repository.remove.backups.recoverypoints", canRemoveBackupObjectsUsedByJob, hasBoBlocking, request.getRemoveAction());
                    RemoveSavepointsResponse removeSavepointsResponse;
                    BackupObject.REMOVE_ACTION removeAction = bulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : BackupObject.REMOVE_ACTION.REMOVE_LAST_SAVEPOINT;
                    final RemoveBackupObjectRequest removeBoRequest = new RemoveBackupObjectRequest(removeAction)
                            .setBo(bo).setDestroy(true);
                    removeSavepointsResponse = doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction(), hasBoBlocking);
                    Collection<String> removedUuids = removeSavepointsResponse.getRemovedUuids();
                    // The uuid count can differ from the list size when several savepoints share
                    // one uuid, so a savepoint count of zero in the database also counts as
                    // everything removed.
                    boolean allRemoved = (removedUuids != null && removedUuids.size() == spList.size())
                            || ((backupObjectService.getSavepointCount(bo) == 0));
                    // check if we removed all
                    if (allRemoved) {
                        // destroy only when the physical backup object still exists
                        removeBoRequest.setDestroy(!removeSavepointsResponse.isPhysicalBackupObjectAbsent());
                        // finally remove BO if not done yet
                        backupService.removeBackupObject(removeBoRequest);
                        // Take the text before reattaching, because reattach returns null once the
                        // object is gone, and only then is the "removed" message logged.
                        String boShortStr = bo.toString();
                        bo = gr.reattach(bo);
                        if (bo == null) {
                            alerter.l7info("services.backup.system.remove.last.savepoint.removed", boShortStr);
                        }
                    }
                    return new RemoveSavepointsResponse().setRemovedUuids(removedUuids);
                } else {
                    // A partial request can still empty the object, for example when the
                    // repository removed more rows than asked. So the count is read again
                    // afterwards.
                    RemoveSavepointsResponse response = doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction(), hasBoBlocking);
                    // check if we removed all
                    currentSavepointCount = backupObjectService.getSavepointCount(bo);
                    if (currentSavepointCount == 0) {
                        BackupObject.REMOVE_ACTION removeAction = bulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : BackupObject.REMOVE_ACTION.REMOVE_LAST_SAVEPOINT;
                        // destroy only when the physical backup object still exists
                        final RemoveBackupObjectRequest removeBoRequest = new RemoveBackupObjectRequest(removeAction)
                                .setBo(bo).setDestroy(!response.isPhysicalBackupObjectAbsent());
                        // finally remove BO if not done yet
                        backupService.removeBackupObject(removeBoRequest);
                        String boShortStr = bo.toString();
                        bo = gr.reattach(bo);
                        if (bo == null) {
                            alerter.l7info("services.backup.system.remove.last.savepoint.removed", boShortStr);
                        }
                    }
                    return response;
                }
            } else {
                return doRemoveBackupObjectSavepoints(br, bo, spList, request.isSilent(), bulkRemoval, request.getRemoveAction(), hasBoBlocking);
            }
        } catch (Throwable t) {
            // dont log event if lock failed and will not fail ("skipped")
            if ((lock != null && !lock.notGranted())
                    || !(t instanceof LockServiceException)
                    || !request.isSkipOnLockFail()) {
                // A lock failure raises an alarm warning rather than a removal error event, since
                // no savepoint was touched.
                if (t instanceof LockServiceException) {
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError77(br, bo).setTransient(request.isSilent()));
                } else {
                    alerter.eventError(EventConstants.SOURCE.BACKUP, new SavepointRemoveFailedEvent(spList,
                            Collections.emptyList(), bo, br, Utils.getDescription(t))
                            .setTransient(request.isSilent()));
                }
            }
            throw new BackupServiceException(t);
        } finally {
            // unlock
            lockService.unlock(lock);
        }
    }

    /**
     * Remove all backup object savepoints in spList.
     *
     * @param br                 - repository
     * @param bo                 - backup object
     * @param spList             - savepoint lis
     * @param silent             - silent mode disables sending messages
     * @param isBulkRemoval      - is bulk remove
     * @param removeAction       - Flags the action performed to remove the backup object snapshot.
     * @param hasBoBlocking      - hasBoBlocking
     * @return - remove request response
     * @throws BackupServiceException
     * @throws BackupObjectServiceException
     * @throws BackupDiscoveryServiceException
     */
    private RemoveSavepointsResponse doRemoveBackupObjectSavepoints(BackupRepository br, BackupObject bo, List<Savepoint> spList, boolean silent,
                                                                    boolean isBulkRemoval, BackupObject.REMOVE_ACTION removeAction,
                                                                    boolean hasBoBlocking)
            throws BackupServiceException, BackupObjectServiceException, BackupDiscoveryServiceException {

        // Kept as a fallback for the events, because bo can turn null at the reattach after the
        // database cleanup.
        BackupObject backupObject = gr.reattach(bo);

        // Read now because bo may be null by the time the hypervisor type is needed below.
        CommonConstants.HvType hvType = bo.getHvType();

        // All three state checks run before anything is destroyed, so a detached, inaccessible or
        // inconsistent repository leaves every savepoint in place.
        if (!br.getStateInfo().getAttached()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached")); //$NON-NLS-1$
        }
        if (!br.isAccessible()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.inaccessible")); //$NON-NLS-1$
        }
        if (!br.getStateInfo().getConsistent()) {
            throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.inconsistent")); //$NON-NLS-1$
        }

        backupObjectService.validateSavepointRemoval(bo, spList, removeAction, hasBoBlocking);

        // computed before the savepoints are removed
        boolean containsLatest = backupObjectService.containsLatest(bo, spList);

        ProgressListener pl = ProgressListener.create(0, 100, null);

        // call repository service remove backup object savepoint
        DestroyBackupObjectSavepointResponse destroyInfo = backupDiscoveryService.destroyBackupObjectSavepoints(bo, spList, isBulkRemoval ? BackupObject.REMOVE_ACTION.BULK_REMOVE : removeAction, pl);

        List<String> removedSavepointUuids = destroyInfo.getActuallyRemovedSavepointUuids();
        List<Long> removedSavepointIds = destroyInfo.getActuallyRemovedSavepointIds();
        List<Long> repositoryIdsOfRemovedSavepoint = destroyInfo.getActuallyRepositoryIds();

        // if there are REMOVED savepoints, delete them from database and refresh the repository
        boolean databaseCleaned = true;
        // When the repository removed nothing, databaseCleaned stays true and no refresh happens.
        if (!removedSavepointIds.isEmpty()) {
            // delete savepoints from database
            databaseCleaned = removeFromDatabase(bo, containsLatest, removedSavepointIds);
            if (databaseCleaned) {
                if (br.isFederatedRepository()) {
                    updateBackupObjectFederatedMember(bo);
                }
                // This can return null when removing the savepoints also removed the backup
                // object.
                bo = gr.reattach(bo);
                refreshRepositoryAfterRemoval(br, repositoryIdsOfRemovedSavepoint);
            }
        }

        // report exactly the uuids the repository deleted; when the database cleanup failed, report only
        // the uuids whose rows are all already absent
        List<String> reportedRemovedUuids = databaseCleaned ? removedSavepointUuids
                : uuidsWithNoSurvivingRow(spList, destroyInfo.getAlreadyAbsentSavepointIds());

        if (!reportedRemovedUuids.isEmpty()) {
            // will be null when last snapshot of the vault was removed
            if (bo == null) {
                backupService.runIctAfterDeleteBackupObjectSavepoint(hvType);
            }

            // Bulk removal sends no per-object success event. Failures below are still reported.
            if (!isBulkRemoval) {
                alerter.eventWarning(EventConstants.SOURCE.BACKUP,
                        new SavepointRemovedEvent(spList, reportedRemovedUuids, bo != null ? bo : backupObject, br)
                                .setTransient(silent));
            }
        }

        // No stop listener is passed, so only the repository result can mark the call as
        // cancelled.
        if (shouldReportRemovalFailure(spList, reportedRemovedUuids, destroyInfo.getRepositoryFailure(), null, !databaseCleaned)) {
            String reason = databaseCleaned
                    ? removalFailureReason(br, destroyInfo)
                    : Lang.get("services.backup.sp.db.cleanup.failed");
            alerter.eventError(EventConstants.SOURCE.BACKUP,
                    new SavepointRemoveFailedEvent(spList, reportedRemovedUuids, bo != null ? bo : backupObject, br, reason)
                            .setTransient(silent));
        }

        // The caller uses the absent flag to decide whether the physical object still has to be
        // destroyed.
        return new RemoveSavepointsResponse()
                .setRemovedUuids(reportedRemovedUuids)
                .setPhysicalBackupObjectAbsent(destroyInfo.isPhysicalBackupObjectAbsent());
    }

    /**
     * Uuids whose rows are all already absent from the database: every requested row of such a uuid
     * appears in {@code absentIds}.
     */
    static List<String> uuidsWithNoSurvivingRow(List<Savepoint> spList, List<Long> absentIds) {
        final Set<Long> absent = new HashSet<>(absentIds);
        // Savepoints are grouped by uuid, so one surviving row keeps the whole uuid out. The order
        // of the result is not defined. An empty absent list or an empty spList gives an empty
        // result.
        return spList.stream()
                .collect(Collectors.groupingBy(Savepoint::getUuid))
                .entrySet().stream()
                .filter(e -> e.getValue().stream().allMatch(sp -> absent.contains(sp.getId())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Decides whether a {@link SavepointRemoveFailedEvent} must be reported after the remove.
     * Nothing is reported when the call was deliberately stopped and no genuine repository failure
     * occurred; otherwise a failure is reported when something requested was left behind.
     *
     * @param databaseCleanupFailed true when the repository removed rows but evicting them from the
     *                              database failed; then only what is left behind decides
     */
    static boolean shouldReportRemovalFailure(List<Savepoint> spList, Collection<String> removedUuids,
                                              RepositoryCallResponse failure, StopListener stopListener,
                                              boolean databaseCleanupFailed) {
        // A failed database cleanup skips the cancellation test, so even a stopped call reports
        // what is left.
        if (databaseCleanupFailed) {
            // repository removed rows but DB cleanup failed — report what is actually left
            return anythingLeftBehind(spList, removedUuids);
        }
        boolean genuineFailure = failure != null
                && !failure.isOneOf(REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME);
        // A genuine failure never counts as cancelled. When there is no genuine failure, a stopped
        // listener or a stopped/cannot-resume result means nothing is reported.
        boolean deliberatelyCancelled = !genuineFailure && (
                (stopListener != null && stopListener.isStopped())
                        || (failure != null && failure.isOneOf(REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME)));
        if (deliberatelyCancelled) {
            return false;
        }
        return anythingLeftBehind(spList, removedUuids);
    }

    /** True when nothing was removed at all, or some requested uuid is still present. */
    private static boolean anythingLeftBehind(List<Savepoint> spList, Collection<String> removedUuids) {
        // An empty removed set always counts as left behind, even for an empty spList. Example:
        // spList uuids {A, B} with {A} removed gives true; with {A, B} removed it gives false.
        return removedUuids.isEmpty()
                || spList.stream().anyMatch(sp -> !removedUuids.contains(sp.getUuid()));
    }

    /**
     * Message for the "not all savepoints were removed" event. Surfaces the specific repository
     * failure when the repository reported one with a concrete cause; otherwise falls back to
     * the generic message.
     */
    String removalFailureReason(BackupRepository br, DestroyBackupObjectSavepointResponse destroyInfo) {
        String reason = null;
        RepositoryCallResponse failure = destroyInfo.getRepositoryFailure();
        // The failure's own repository is preferred, which may be a federated member rather than
        // br.
        BackupRepository target = (failure != null && failure.getBr() != null) ? failure.getBr() : br;
        if (failure != null && namesACause(failure.getResult())) {
            // A failure while building the text is only logged, so the event still goes out with
            // the generic message.
            try {
                reason = getRepositoryResponseAlertText(target, failure);
            } catch (RuntimeException ex) {
                alerter.error(ex);
            }
        }
        return reason != null && !reason.isEmpty()
                ? reason
                : Lang.get("services.backup.not.all.sp.were.removed");
    }

    /** True when the repository result names a concrete cause worth surfacing in the event. */
    private static boolean namesACause(REPOSITORY_RESULT result) {
        // These results fall back to the generic message instead of a repository-specific text.
        return result != null
                && result != REPOSITORY_RESULT.OK
                && result != REPOSITORY_RESULT.OTHER
                && result != REPOSITORY_RESULT.CALL_STOPPED
                && result != REPOSITORY_RESULT.CALL_CANNOT_RESUME
                && result != REPOSITORY_RESULT.METADATA_BACKUP_EXISTS;
    }

    /**
     * Refresh repository
     *
     * @param br                           {@link BackupRepository}
     * @param repositoryIdsOfRemovedSavepoint {@link List<Long>}
     * @throws BackupServiceException
     */
    private void refreshRepositoryAfterRemoval(BackupRepository br, List<Long> repositoryIdsOfRemovedSavepoint) throws BackupServiceException {
        try {
            br = gr.reattach(br);
            if (!br.isFederatedRepository()) {
                backupDiscoveryService.discoverRefresh(br);
            } else {
                // refresh only the federated members that held removed savepoints
                List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
                // Only members whose id appears in the removed savepoints' repository ids are
                // refreshed. The federated state is updated even when no member matched.
                for (BackupRepository frm : repositoryMembers) {
                    if (!repositoryIdsOfRemovedSavepoint.contains(frm.getId())) {
                        continue;
                    }
                    backupDiscoveryService.discoverRefresh(frm);
                }
                // update federated repository state
                repositoryService.updateFederatedRepositoryState(br);
            }
        } catch (Throwable t) {
            // Because this runs after the database rows are gone, an exception here fails the
            // whole removal even though the savepoints were already deleted.
            throw new BackupServiceException(t);
        }
    }

    /**
     * Delete savepoints from database  and update associated backup object and job information
     *
     * @param bo                       bo from which remove savepoints
     * @param containsLatest           flag to check if latest will be removed
     * @param removedSavepointIds      ids of savepoints that will be removed in database
     * @return true when the savepoints were removed from the database; false when the
     *         database cleanup failed
     */
    private boolean removeFromDatabase(BackupObject bo, boolean containsLatest, List<Long> removedSavepointIds) {
        // Only a failure of the row deletion returns false. Failures while updating jobs or names
        // are logged and still count as cleaned.
        try {
            backupObjectService.removeSavepoints(bo, removedSavepointIds);
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
        try {
            bo = gr.reattach(bo);
            // Job custom state and the job name and uuid change only when the latest savepoint was
            // among those removed.
            if (containsLatest) {
                resetCustomStateInJobs(bo);
                updateBackupObjectName(bo);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return true;
    }

    /**
     * Update federated member in bo
     * @param bo {@link BackupObject}
     */
    private void updateBackupObjectFederatedMember(final BackupObject bo) {
        try {
            if (bo.getRepository() == null) {
                // no repository, nothing to do.
                return;
            }
            // The read, the member edit and the save run inside one write, and errors are logged
            // rather than thrown.
            gr.write(() -> {
                BackupObject backupObject = gr.reattach(bo);
                if (!backupObject.getRepository().isFederatedRepository()) {
                    //not a federated repository nothing to do.
                    return;
                }

                final List<Savepoint> allSavepoint = backupObjectService.getSavepoints(backupObject);
                // Members are rebuilt from the savepoints that remain. Example: remaining
                // repository ids 5, 5, 7 and 0 give [5, 7], so members {5, 9} become {5, 7}.
                final List<Long> actualRepositoryIdList = allSavepoint.stream()
                        .map(Savepoint::getActualRepositoryId)
                        .filter(actualRepositoryId -> actualRepositoryId > 0)
                        .distinct()
                        .collect(Collectors.toList());
                if (!backupObject.getFederatedRepositoryMembers().isEmpty()) {
                    backupObject.getFederatedRepositoryMembers().removeIf(repoMember -> !actualRepositoryIdList.contains(repoMember.getId()));
                }
                List<Long> currentMembers = backupObject.getFederatedRepositoryMembers().stream().map(BackupRepository::getId).collect(Collectors.toList());
                for (Long repoId : actualRepositoryIdList) {
                    if (currentMembers.contains(repoId)) {
                        continue;
                    }
                    // add repo item
                    backupObject.getFederatedRepositoryMembers().add(gr.get(BackupRepository.class, repoId));
                }

                gr.save(backupObject);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Update bo name and job uuid
     *
     * @param bo backup object
     */
    private void updateBackupObjectName(BackupObject bo) {
        try {
            backupObjectService.updateJobNameAndJobUuid(bo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Clean up custom state that is in job objects
     *
     */
    private void resetCustomStateInJobs(BackupObject bo) throws JobServiceException {

        final String targetVid = InventoryTypeService.toVid(bo);
        final List<Job> sourceJobs = jobService.collectJobsByTargetVidList(new String[]{targetVid}, null);
        // Nothing is reset when zero jobs or more than one job target this object.
        if (sourceJobs.size() == 1) {
            final Job sourceJob = sourceJobs.get(0);
            if (sourceJob.getType().equals(Job.TYPE.BACKUP) || sourceJob.getType().equals(Job.TYPE.BACKUP_COPY) || sourceJob.getType().equals(Job.TYPE.FILE_LEVEL)) {
                JobObject jobObject = jobService.getJobObjectFromTargetVid(sourceJob, targetVid);
                if (jobObject != null && jobObject.getCustomState() != null) {
                    // Cleanup runs while the custom state is still set, and the state is cleared
                    // only after it.
                    jobOperationUtilityService.cleanupCustomState(sourceJob, jobObject);
                    jobObject.setCustomState(null);
                    gr.save(jobObject);
                    List<? extends SourceObject> childSourceObjects = jobService.getChildrenFromParentSourceObject(jobObject);
                    if (childSourceObjects.size() > 0) {
                        for (SourceObject childSo : childSourceObjects) {
                            jobOperationUtilityService.cleanupCustomState(sourceJob, childSo);
                            childSo.setCustomState(null);
                            gr.save(childSo);
                        }
                    }
                }
            }
        }
    }


    /**
     * Test if savepoint can be removed because it can be related to another job and user can be blocked.
     *
     * @param bo backup object
     * @param sp savepoint
     * @return check response with the dependent jobs and the job that targets the backup object
     * @throws BackupServiceException
     */
    @Transactional(readOnly = true)
    public OperationCheckResponse canRemove(BackupObject bo, Savepoint sp) throws BackupServiceException {
        try {
            GetDependentJobsResponse boResponse;
            // For such a savepoint the backup object's jobs are not checked, so it can have no
            // owning job.
            if (sp.isFederatedRepositorySavepoint() && sp.getCheckState().isFederatedRedundantSavepoint()) {
                //  child savepoint which is in federated repository and the physical backup has been removed yet.
                boResponse = GetDependentJobsResponse.empty();
            } else {
                boResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
            }
            GetDependentJobsResponse spResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(sp, Job.FILTER_TYPE.SOURCES));

            List<Job> jobsThatTarget = boResponse.getBlockingJobs();
            List<Job> dependantJobs = spResponse.getBlockingJobs();
            // The first job that targets the object becomes the owning job. runInternal treats
            // that job or any dependent job as blocking.
            return new OperationCheckResponse(dependantJobs, jobsThatTarget.isEmpty() ? null : jobsThatTarget.get(0), dependantJobs.isEmpty());
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
