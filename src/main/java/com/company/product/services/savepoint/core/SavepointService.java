package com.company.product.services.savepoint.core;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Savepoint (recovery point) rules shared by the backup, job and retention code: which savepoint a
 * recovery uses, which full savepoints are healthy, the chains of incrementals that depend on a
 * full one, immutability dates, metadata edits written back to the repository, and the pause of
 * automatic retention while a system time change is not accepted.
 */
@Service
public class SavepointService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private SavepointDao savepointDao;
    @Autowired
    @Lazy
    private BackupService backupService;
    @Autowired
    @Lazy
    private BackupDiscoveryService backupDiscoveryService;
    @Autowired
    @Lazy
    private KillExpiredSavepointService killExpiredSavepointService;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Set while a detected system time change waits for acceptance; automatic retention does not
     * remove savepoints meanwhile (the removal run itself also checks the time counter).
     */
    private final AtomicBoolean retentionPaused = new AtomicBoolean(false);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Savepoint getById(Long id) throws SavepointServiceException {
        try {
            return id == null ? null : gr.get(Savepoint.class, id);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * The savepoint a recovery of the backup uses: the requested one, or the newest usable one when
     * none is requested. When the requested one is gone and forceLatest is set, the newest one is
     * used and the response says so.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public SavepointSelectionResponse selectSavepoint(Long savepointId, BackupObject bo, boolean forceLatest) throws SavepointServiceException {
        try {
            BackupObject backupObject = bo == null ? null : gr.reattach(bo);
            if (savepointId == null) {
                return new SavepointSelectionResponse(latestUsable(backupObject), true, false);
            }
            Savepoint sp = gr.get(Savepoint.class, savepointId);
            boolean usable = sp != null && !sp.isPendingRemoval()
                    && (backupObject == null || backupObject.getId() == null || backupObject.getId().equals(sp.getBackupObjectSavepointId()));
            if (usable) {
                return new SavepointSelectionResponse(sp, false, false);
            }
            if (forceLatest) {
                return new SavepointSelectionResponse(latestUsable(backupObject), true, true);
            }
            throw new SavepointServiceException("recovery point " + savepointId + " does not exist");
        } catch (SavepointServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    private static Savepoint latestUsable(BackupObject bo) {
        if (bo == null) {
            return null;
        }
        List<Savepoint> list = bo.getSavepoints();
        for (int i = list.size() - 1; i >= 0; i--) {
            Savepoint sp = list.get(i);
            if (!sp.isPendingRemoval() && (sp.getCheckState() == null || !sp.getCheckState().isFederatedRedundantSavepoint())) {
                return sp;
            }
        }
        return null;
    }

    /**
     * The savepoint of the backup created right after the given time (the next one in the chain),
     * or null; copies left on federated members are skipped.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Savepoint getPreviousSavepoint(Long backupObjectId, DateTime created) {
        return savepointDao.getPreviousSavepoint(backupObjectId, created);
    }

    /**
     * Same, among the savepoints held by one member of a federated repository.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Savepoint getPreviousSavepoint(Long backupObjectId, Long actualRepositoryId, DateTime created) {
        return savepointDao.getPreviousSavepoint(backupObjectId, actualRepositoryId, created);
    }

    /**
     * Counts the full savepoints (not pending removal) that are healthy and corrupted, and finds
     * the newest one of each kind.
     */
    public CollectFullSavepointsCorruptionStateResponse collectFullSavepointsCorruptionState(List<Savepoint> savepoints) {
        int corrupted = 0;
        int healthy = 0;
        Savepoint lastCorrupted = null;
        Savepoint lastHealthy = null;
        for (Savepoint sp : sortedByCreated(savepoints)) {
            if (sp.getType() != Savepoint.TYPE.FULL || sp.isPendingRemoval()) {
                continue;
            }
            if (sp.getCheckState() == Savepoint.CHECK_STATE.CORRUPTED) {
                corrupted++;
                lastCorrupted = sp;
            } else if (sp.isAvailable()) {
                healthy++;
                lastHealthy = sp;
            }
        }
        return new CollectFullSavepointsCorruptionStateResponse(corrupted, healthy, lastCorrupted, lastHealthy);
    }

    /**
     * The newest full savepoint that is found, not corrupted and not pending removal, or null.
     */
    public Savepoint getLastFullValidSavepoint(List<Savepoint> savepoints) {
        Savepoint result = null;
        for (Savepoint sp : sortedByCreated(savepoints)) {
            if (sp.getType() == Savepoint.TYPE.FULL && sp.isAvailable()) {
                result = sp;
            }
        }
        return result;
    }

    /**
     * The newest full savepoint in the given check state (e.g. CORRUPTED), or null.
     */
    public Savepoint getLastFullInvalidSavepoint(List<Savepoint> savepoints, Savepoint.CHECK_STATE state) {
        Savepoint result = null;
        for (Savepoint sp : sortedByCreated(savepoints)) {
            if (sp.getType() == Savepoint.TYPE.FULL && sp.getCheckState() == state && !sp.isPendingRemoval()) {
                result = sp;
            }
        }
        return result;
    }

    /**
     * The chain the savepoint created at spCreated belongs to, in creation order: the full
     * savepoint that starts it (or the oldest savepoint when there is none) and every incremental
     * up to the next full one.
     */
    public List<DateTime> getSavepointChain(DateTime spCreated, Map<DateTime, Savepoint> spMap, List<DateTime> spCreatedList) {
        List<DateTime> ordered = new ArrayList<>(spCreatedList);
        Collections.sort(ordered);
        int index = ordered.indexOf(spCreated);
        if (index < 0) {
            return Collections.emptyList();
        }
        int start = index;
        while (start > 0 && !isFull(spMap.get(ordered.get(start)))) {
            start--;
        }
        List<DateTime> chain = new ArrayList<>();
        chain.add(ordered.get(start));
        for (int i = start + 1; i < ordered.size(); i++) {
            if (isFull(spMap.get(ordered.get(i)))) {
                break;
            }
            chain.add(ordered.get(i));
        }
        return chain;
    }

    private static boolean isFull(Savepoint sp) {
        return sp != null && sp.getType() == Savepoint.TYPE.FULL;
    }

    private static List<Savepoint> sortedByCreated(List<Savepoint> savepoints) {
        List<Savepoint> list = savepoints == null ? new ArrayList<>() : new ArrayList<>(savepoints);
        list.sort(Comparator.comparing(Savepoint::getCreated, Comparator.nullsFirst(Comparator.naturalOrder())));
        return list;
    }

    /**
     * True when the backup has savepoints and none of them can be used (all corrupted or missing).
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean allSavepointsCorruptedOrNotFound(BackupObject bo) throws SavepointServiceException {
        try {
            List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null,
                    Savepoint.FIELD_BACKUP_OBJECT_SAVEPOINT_ID, bo.getId());
            if (savepoints.isEmpty()) {
                return false;
            }
            return savepoints.stream().allMatch(sp -> sp.getCheckState() == Savepoint.CHECK_STATE.CORRUPTED
                    || sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Whether the newest savepoint of the backup is corrupted or missing, with its state.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Pair<Boolean, Savepoint.CHECK_STATE> getLastSavepointCorruptedOrNotFound(BackupObject bo) throws SavepointServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            Savepoint last = backupObject == null ? null : backupObject.getLastSavepoint();
            if (last == null) {
                return new ImmutablePair<>(false, null);
            }
            Savepoint.CHECK_STATE state = last.getCheckState();
            boolean bad = state == Savepoint.CHECK_STATE.CORRUPTED || state == Savepoint.CHECK_STATE.NOT_FOUND;
            return new ImmutablePair<>(bad, state);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * The date until which the savepoint's data stays immutable, or null when it is not (or no
     * longer) immutable at the reference time (the repository's clock; now when null).
     */
    public DateTime getImmutableExpiredDate(Savepoint sp, DateTime referenceTime) {
        if (sp == null || sp.getImmutableExpired() == null) {
            return null;
        }
        DateTime reference = referenceTime == null ? DatetimeUtils.getCurrentDatetime() : referenceTime;
        return sp.getImmutableExpired().isAfter(reference) ? sp.getImmutableExpired() : null;
    }

    /**
     * True when the savepoint was immutable and that period has ended at the reference time.
     */
    public boolean isImmutableExpired(Savepoint sp, DateTime referenceTime) {
        if (sp == null || sp.getImmutableExpired() == null) {
            return false;
        }
        DateTime reference = referenceTime == null ? DatetimeUtils.getCurrentDatetime() : referenceTime;
        return !sp.getImmutableExpired().isAfter(reference);
    }

    /**
     * New metadata of the savepoint with the request's retention and description changes, built by
     * the integration of the backup's hypervisor. Null when the integration has nothing to change.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public byte[] editSavepointMetadata(EditSavepointMetadataRequest request) throws SavepointServiceException {
        try {
            Savepoint sp = request.getSavepoint();
            BackupObject bo = sp == null || sp.getBackupObjectSavepointId() == null ? null
                    : gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            if (bo == null) {
                throw new SavepointServiceException("recovery point has no backup object");
            }
            SavepointProcessingIntegration integration = integrationLocatorService
                    .getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
            if (integration == null) {
                throw new SavepointServiceException("no savepoint integration for " + bo.getHvType());
            }
            if (request.getOriginalSavepointMetadata() == null) {
                request.setOriginalSavepointMetadata(sp.getMetadata());
            }
            return integration.editSavepointInfoMetadata(request, bo.getSourceType());
        } catch (SavepointServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Same as editSavepointMetadata, for callers that must write the result: no metadata is an
     * error.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public byte[] editSavepointMetadataChecked(EditSavepointMetadataRequest request) throws SavepointServiceException {
        byte[] metadata = editSavepointMetadata(request);
        if (metadata == null || metadata.length == 0) {
            throw new SavepointServiceException("no metadata built for recovery point "
                    + (request.getSavepoint() == null ? null : request.getSavepoint().getUuid()));
        }
        return metadata;
    }

    /**
     * Writes the savepoint's new metadata to the repository that holds it.
     */
    public void updateSavepointMetadata(Savepoint sp, byte[] metadata) throws SavepointServiceException {
        try {
            BackupObject bo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Savepoint savepoint = gr.reattach(sp);
                    return (T) gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                }
            });
            backupDiscoveryService.updateSavepointMetadata(bo, sp, metadata);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Savepoints of the given backups that follow the job retention are kept forever (their job
     * is being removed, so no retention would apply any more).
     */
    @Transactional(rollbackFor = Throwable.class)
    public void keepForeverByJobRetention(List<String> backupObjectVids) throws SavepointServiceException {
        try {
            for (String vid : backupObjectVids) {
                Long boId = InventoryTypeService.fromVid(vid).getTwo();
                List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null,
                        Savepoint.FIELD_BACKUP_OBJECT_SAVEPOINT_ID, boId);
                int changed = 0;
                for (Savepoint sp : savepoints) {
                    if (sp.followsJobRetention() && !sp.isPendingRemoval()) {
                        sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                                .setUseJobRetention(false)
                                .setExpirationDate(null);
                        gr.save(sp);
                        changed++;
                    }
                }
                alerter.l7info("services.savepoint.keep.forever.by.job.retention", vid, changed);
            }
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Removes savepoints (given by uuid) of the backup object given by vid.
     */
    public void removeSavepoint(RemoveSavepointRequest request) throws SavepointServiceException {
        try {
            BackupObject bo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return InventoryUtils.get(gr, request.getTargetObjectVid());
                }
            });
            if (bo == null) {
                throw new SavepointServiceException("backup object " + request.getTargetObjectVid() + " not found");
            }
            List<Savepoint> spList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<Savepoint> list = new ArrayList<>();
                    for (String uuid : request.getSavePointUuid()) {
                        Savepoint sp = gr.getSingleByAttribute(Savepoint.class, null,
                                Savepoint.FIELD_UUID, uuid, Savepoint.FIELD_BACKUP_OBJECT_SAVEPOINT_ID, bo.getId());
                        if (sp != null) {
                            list.add(sp);
                        }
                    }
                    return (T) list;
                }
            });
            if (spList.isEmpty()) {
                return;
            }
            backupService.removeBackupObjectSavepoints(new RemoveSavepointsRequest(request.getRemoveAction())
                    .setBo(bo).setSpList(spList));
        } catch (SavepointServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * A system time change was detected: automatic retention waits until the change is accepted.
     */
    public void onTimeSystemChanged() {
        if (!retentionPaused.getAndSet(true)) {
            alerter.l7warn("services.savepoint.retention.paused.time.changed");
        }
    }

    /**
     * The time change was accepted: retention resumes with an immediate removal run.
     */
    public void resumeSavepointRetention() {
        retentionPaused.set(false);
        alerter.l7info("services.savepoint.retention.resumed");
        killExpiredSavepointService.killExpiredSavepoints();
    }

    public boolean isRetentionPaused() {
        return retentionPaused.get();
    }

    /**
     * After an upgrade or an import, savepoints written by older versions get the states the
     * current rules read: a check and removal state, and a protection policy matching their
     * useJobRetention flag.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateAfterProductUpgradeOrImportFinish() {
        try {
            int changed = 0;
            for (Savepoint sp : gr.getAll(Savepoint.class)) {
                boolean dirty = false;
                if (sp.getCheckState() == null) {
                    sp.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                    dirty = true;
                }
                if (sp.getRemovalState() == null) {
                    sp.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL);
                    dirty = true;
                }
                if (sp.getProtectedPolicy() == null) {
                    sp.setProtectedPolicy(Boolean.FALSE.equals(sp.getUseJobRetention()) && sp.getExpirationDate() == null
                            ? Savepoint.PROTECTED_POLICY.KEEP_FOREVER
                            : Boolean.FALSE.equals(sp.getUseJobRetention())
                            ? Savepoint.PROTECTED_POLICY.PROTECT_UNTIL
                            : Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
                    dirty = true;
                }
                if (sp.getUseJobRetention() == null) {
                    sp.setUseJobRetention(sp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
                    dirty = true;
                }
                if (dirty) {
                    gr.save(sp);
                    changed++;
                }
            }
            alerter.l7info("services.savepoint.upgrade.states.updated", changed);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
