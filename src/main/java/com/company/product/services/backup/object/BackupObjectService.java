/*
 * Looks up backup objects and their savepoints, keeps their stats, conditions, federated member
 * lists and removal states up to date, and checks savepoint removals before they happen. Reads go
 * through the generic resolver and the backup object DAO. Many methods build on getByRepository
 * and getSavepoints, so a change to how those filter or order results affects the counters,
 * federated updates and removal checks that call them. Failures come out as
 * BackupObjectServiceException, and a nested one is rethrown unchanged rather than wrapped twice.
 * The list-support and encryption-state methods only delegate and add no wrapping of their own.
 * The immutability checks compare each savepoint's immutable expiry with the current time.
 */
package com.company.product.services.backup.object;

import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.GetBackupObjectEncryptionStateOperation;
import com.company.product.services.backup.object.operation.GetBackupObjectListSupportOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and updates backup objects and their savepoints in the database: lookups by repository,
 * uuid and hypervisor, counters, corruption and removal states, immutability checks and the
 * checks done before savepoints are removed. Each public method runs in a transaction (joining the
 * caller's one if any) and wraps every failure in BackupObjectServiceException.
 */
@Service
public class BackupObjectService {

    @Autowired
    private com.company.product.services.core.dao.GenericResolver gr;
    /**
     * Supplies id lists, counts and savepoint-state queries that this service turns into results.
     */
    @Autowired
    private BackupObjectDao backupObjectDao;
    @Autowired
    private GetBackupObjectListSupportOperation getBackupObjectListSupportOperation;
    @Autowired
    private GetBackupObjectEncryptionStateOperation getBackupObjectEncryptionStateOperation;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public BackupObject getBoById(Long boId) throws BackupObjectServiceException {
        try {
            // A null id returns null without a lookup, so callers can pass an unset id directly.
            return boId == null ? null : gr.get(BackupObject.class, boId);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * The backup object of the given repository with this uuid, or null.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public BackupObject getBoByUuidAndRepository(String uuid, BackupRepository br) throws BackupObjectServiceException {
        try {
            // Either key missing short-circuits to null instead of running a query with a null
            // filter.
            if (uuid == null || br == null) {
                return null;
            }
            return gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, uuid, BackupObject.FIELD_REPOSITORY, br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<BackupObject> getBoByUuidsAndRepository(List<String> uuids, BackupRepository br) throws BackupObjectServiceException {
        try {
            List<BackupObject> result = new ArrayList<>();
            // Callers always get a new mutable list, empty for a null or empty uuid list or a null
            // repository.
            if (uuids == null || uuids.isEmpty() || br == null) {
                return result;
            }
            // Runs one lookup per uuid. Unknown uuids are dropped, so the result can be shorter
            // than the input. It keeps input order, and a uuid that appears twice yields its
            // backup twice.
            for (String uuid : uuids) {
                BackupObject bo = getBoByUuidAndRepository(uuid, br);
                if (bo != null) {
                    result.add(bo);
                }
            }
            return result;
        } catch (BackupObjectServiceException e) {
            // Rethrown as is so an error from the nested lookup is not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public BackupObject getByBoUuidAndBrUuid(String boUuid, String brUuid) throws BackupObjectServiceException {
        try {
            // A null repository uuid gives a null repository, and getBoByUuidAndRepository then
            // returns null for it.
            BackupRepository br = brUuid == null ? null : gr.getByUuid(BackupRepository.class, brUuid);
            return getBoByUuidAndRepository(boUuid, br);
        } catch (BackupObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * The backup object a savepoint belongs to, or null for savepoints of inventory items.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public BackupObject getBackupObject(Savepoint savepoint) throws BackupObjectServiceException {
        try {
            // A savepoint without a backup-object id has no owning backup, so null is returned
            // rather than a lookup with a null key.
            if (savepoint == null || savepoint.getBackupObjectSavepointId() == null) {
                return null;
            }
            return gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Boolean isSelfBackup(Long boId) throws BackupObjectServiceException {
        try {
            return backupObjectDao.isSelfBackup(boId);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<BackupObject> getByRepository(BackupRepository br) throws BackupObjectServiceException {
        // All hypervisor types and child backups are included.
        return getByRepository(br, null, true);
    }

    /**
     * Backup objects of the repository, optionally of one hypervisor type only (null: all), with or
     * without child backups (e.g. VMs of a vApp backup).
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<BackupObject> getByRepository(BackupRepository br, CommonConstants.HvType hvType, boolean includeChildren) throws BackupObjectServiceException {
        try {
            if (br == null) {
                return new ArrayList<>();
            }
            // With no hypervisor type, only the repository filter is applied; otherwise both
            // filters are passed together.
            List<BackupObject> list = hvType == null
                    ? gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, br)
                    : gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, br, BackupObject.FIELD_HV_TYPE, hvType);
            if (!includeChildren) {
                // Children are filtered out in memory after loading, and the loaded order is kept.
                list = list.stream().filter(bo -> !bo.isChild()).collect(Collectors.toList());
            }
            return list;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<BackupObject> getByRepositoryAndHvType(BackupRepository br, CommonConstants.HvType hvType) throws BackupObjectServiceException {
        return getByRepository(br, hvType, true);
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<Long> getIdsByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            return backupObjectDao.getBackupObjectIds(br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getCountByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Counts by loading the full id list and taking its size.
            return getIdsByRepository(br).size();
        } catch (BackupObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Backups of the federated repository that keep at least one savepoint on the given member.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getCountByFederatedRepositoryMember(BackupRepository federatedRepository, BackupRepository member) throws BackupObjectServiceException {
        try {
            long count = 0;
            // Each backup counts once however many of its savepoints are on the member. Example:
            // with member id 7, a backup with savepoints on repositories 3 and 7 adds 1. Unlike
            // the other federated checks, savepoints marked federated-redundant are not skipped
            // here.
            for (BackupObject bo : getByRepository(federatedRepository)) {
                boolean onMember = bo.getSavepoints().stream()
                        .anyMatch(sp -> member.getId().equals(sp.getActualRepositoryId()));
                if (onMember) {
                    count++;
                }
            }
            return count;
        } catch (BackupObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public long getCountByHvType(CommonConstants.HvType hvType) throws BackupObjectServiceException {
        try {
            return backupObjectDao.getCountByHvType(hvType);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public CountVmTypesResponse countVmTypes(List<String> vidList) throws BackupObjectServiceException {
        try {
            return backupObjectDao.countVmTypes(vidList);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Number of backups of the repository per hypervisor and source type.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> getPerHypervisorCount(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Backups with no hypervisor or source type are skipped, so the totals can be smaller
            // than getCountByRepository. Example: two backups sharing a hypervisor type and source
            // type end up as one inner entry with value 2.
            Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> result = new EnumMap<>(CommonConstants.HvType.class);
            for (BackupObject bo : getByRepository(br)) {
                if (bo.getHvType() == null || bo.getSourceType() == null) {
                    continue;
                }
                result.computeIfAbsent(bo.getHvType(), k -> new EnumMap<>(BackupObject.SOURCE_TYPE.class))
                        .merge(bo.getSourceType(), 1L, Long::sum);
            }
            return result;
        } catch (BackupObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean hasSelfBackupObject(BackupRepository br) throws BackupObjectServiceException {
        try {
            // A null repository gives false; otherwise true when at least one backup of the
            // repository has the self-backup source type.
            return br != null && !gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, br,
                    BackupObject.FIELD_SOURCE_TYPE, BackupObject.SOURCE_TYPE.SELF_BACKUP).isEmpty();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Savepoints of the backup, oldest first.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<Savepoint> getSavepoints(BackupObject bo) throws BackupObjectServiceException {
        try {
            if (bo == null || bo.getId() == null) {
                return new ArrayList<>();
            }
            // Copied into a new list so the sort never touches the list the query returned.
            // Savepoints without a creation date sort first, and equal dates keep their loaded
            // order.
            List<Savepoint> list = new ArrayList<>(gr.getMultipleByAttribute(Savepoint.class, null,
                    Savepoint.FIELD_BACKUP_OBJECT_SAVEPOINT_ID, bo.getId()));
            list.sort(Comparator.comparing(Savepoint::getCreated, Comparator.nullsFirst(Comparator.naturalOrder())));
            return list;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Integer getSavepointCount(BackupObject bo) throws BackupObjectServiceException {
        try {
            if (bo == null || bo.getId() == null) {
                return 0;
            }
            // Counts through a query instead of loading the savepoints; no backup or an unsaved
            // one gives 0.
            return gr.getInstanceCount(Savepoint.class, null, Savepoint.FIELD_BACKUP_OBJECT_SAVEPOINT_ID, bo.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public DateTime getLatestSavepointCreatedDate(BackupObject bo) throws BackupObjectServiceException {
        // Federated-redundant savepoints and ones without a creation date are ignored. The result
        // is null when no savepoint is left to compare.
        List<Savepoint> savepoints = getSavepoints(bo);
        DateTime latest = null;
        for (Savepoint sp : savepoints) {
            if (sp.getCheckState() != null && sp.getCheckState().isFederatedRedundantSavepoint()) {
                continue;
            }
            if (sp.getCreated() != null && (latest == null || sp.getCreated().isAfter(latest))) {
                latest = sp.getCreated();
            }
        }
        return latest;
    }

    /**
     * True when the list holds the newest savepoint of the backup.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean containsLatest(BackupObject bo, List<Savepoint> spList) throws BackupObjectServiceException {
        if (spList == null || spList.isEmpty()) {
            return false;
        }
        Savepoint latest = null;
        // getSavepoints is sorted oldest first, so the last non-redundant entry is the newest.
        // Undated savepoints sort first, so one of them can only be chosen when every candidate is
        // undated.
        for (Savepoint sp : getSavepoints(bo)) {
            if (sp.getCheckState() != null && sp.getCheckState().isFederatedRedundantSavepoint()) {
                continue;
            }
            latest = sp;
        }
        if (latest == null) {
            return false;
        }
        final Long latestId = latest.getId();
        // The comparison is by id, so the caller's list may hold copies of the savepoints rather
        // than the same instances.
        return spList.stream().anyMatch(sp -> Objects.equals(sp.getId(), latestId));
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public GetBackupObjectListSupportOperation.BackupObjectListSupport getBackupObjectListSupport(List<BackupObject> bos) throws BackupObjectServiceException {
        return getBackupObjectListSupportOperation.getBackupObjectListSupport(bos);
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public CheckEncryptionStateResponse getBackupObjectEncryptionState(BackupObject bo) {
        return getBackupObjectEncryptionStateOperation.getBackupObjectEncryptionState(bo);
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public CheckEncryptionStateResponse getSavepointEncryptionState(Savepoint sp) {
        return savepointEncryptionOptionsService.getSavepointEncryptionState(sp);
    }

    /**
     * Transporters that can read the given savepoint of the backup: the transporter of the member
     * repository holding it (federated), else the transporter of the backup's repository.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public Collection<TransporterHost> getTransporters(BackupObject bo, String savepointVid) throws BackupObjectServiceException {
        try {
            Set<TransporterHost> result = new LinkedHashSet<>();
            // Reattached so its repository can be read within this transaction.
            BackupObject backupObject = gr.reattach(bo);
            BackupRepository br = backupObject.getRepository();
            if (savepointVid != null) {
                // The second component of the parsed vid is used as the savepoint id.
                Savepoint sp = gr.get(Savepoint.class, InventoryTypeService.fromVid(savepointVid).getTwo());
                if (sp != null && sp.getActualRepositoryId() != null) {
                    BackupRepository member = gr.get(BackupRepository.class, sp.getActualRepositoryId());
                    if (member != null && member.getTransporterHost() != null) {
                        result.add(member.getTransporterHost());
                    }
                }
            }
            // The backup's own repository is used only when no member transporter was found. Since
            // each branch adds at most one host, the result holds zero or one host.
            if (result.isEmpty() && br != null && br.getTransporterHost() != null) {
                result.add(br.getTransporterHost());
            }
            return result;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Counts of missing backups and of missing or corrupted savepoints of the repository.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public RepositoryCorruptedInfo getCorruptedInfo(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Missing backups are counted by condition. Missing and corrupted savepoints are
            // counted across all backups of the repository.
            List<Long> notFoundBos = backupObjectDao.getBackupObjectIds(br, Hierarchical.CONDITION.NOT_FOUND);
            List<Long> boIds = backupObjectDao.getBackupObjectIds(br);
            long notFoundSp = 0;
            long corruptedSp = 0;
            // With no backups the savepoint queries are skipped and both savepoint counts stay 0.
            if (!boIds.isEmpty()) {
                notFoundSp = backupObjectDao.getSavepointIdsByState(boIds, Savepoint.CHECK_STATE.NOT_FOUND).size();
                corruptedSp = backupObjectDao.getSavepointIdsByState(boIds, Savepoint.CHECK_STATE.CORRUPTED).size();
            }
            return new RepositoryCorruptedInfo()
                    .setTotalNotFoundBackupObject(notFoundBos.size())
                    .setTotalNotFoundSavepoint(notFoundSp)
                    .setTotalCorruptedSavepoint(corruptedSp);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Recounts the corrupted and missing savepoints of each backup of the repository into its stats.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateCorruptionState(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Each backup gets two count queries and a save. This recounts from the database,
            // while updateCounters recounts from the loaded collection.
            for (BackupObject bo : getByRepository(br)) {
                BackupObjectStats stats = bo.getStats();
                stats.setCorrupted(backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.CORRUPTED));
                stats.setNotFound(backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.NOT_FOUND));
                gr.save(bo);
            }
        } catch (BackupObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * A backup of a federated repository is accessible while every member holding its savepoints is
     * accessible; its member list follows the members its savepoints are on.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateFederatedBackupObjectState(BackupRepository federatedRepository) throws BackupObjectServiceException {
        try {
            for (BackupObject bo : getByRepository(federatedRepository)) {
                // Federated-redundant savepoints are left out, so a member holding only redundant
                // copies is pruned from the backup's member list.
                Set<Long> memberIds = new HashSet<>();
                for (Savepoint sp : bo.getSavepoints()) {
                    if (sp.getActualRepositoryId() != null && (sp.getCheckState() == null || !sp.getCheckState().isFederatedRedundantSavepoint())) {
                        memberIds.add(sp.getActualRepositoryId());
                    }
                }
                // Stale members are removed before missing ones are added, so afterwards the list
                // matches memberIds except for ids with no repository record.
                bo.getFederatedRepositoryMembers().removeIf(m -> !memberIds.contains(m.getId()));
                boolean accessible = true;
                for (Long memberId : memberIds) {
                    BackupRepository member = gr.get(BackupRepository.class, memberId);
                    // A member id with no repository record makes the backup inaccessible and is
                    // not added to the list.
                    if (member == null) {
                        accessible = false;
                        continue;
                    }
                    if (bo.getFederatedRepositoryMembers().stream().noneMatch(m -> m.getId().equals(memberId))) {
                        bo.getFederatedRepositoryMembers().add(member);
                    }
                    // One inaccessible member is enough to make the whole backup inaccessible.
                    accessible &= member.isAccessible();
                }
                // A backup already marked NOT_FOUND keeps that condition. A backup with no member
                // savepoints stays accessible and is set to NORMAL.
                if (bo.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                    bo.setCondition(accessible ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
                }
                gr.save(bo);
            }
        } catch (BackupObjectServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Takes the job name and uuid from the job whose job object targets this backup, if any.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateJobNameAndJobUuid(BackupObject bo) throws BackupObjectServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            if (backupObject == null) {
                return;
            }
            // Job objects are matched on their target vid. When several match, only the first one
            // returned is used.
            List<JobObject> jobObjects = gr.getMultipleByAttribute(JobObject.class, null, "targetVid", InventoryTypeService.toVid(backupObject));
            if (jobObjects.isEmpty()) {
                return;
            }
            Job job = jobObjects.get(0).getJob();
            if (job != null) {
                backupObject.setJobName(job.getName()).setJobUuid(job.getUuid());
                gr.save(backupObject);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateState(Collection<BackupObject> bos, Hierarchical.CONDITION condition) throws BackupObjectServiceException {
        try {
            // Each backup is reattached before changing it, and ones that no longer resolve are
            // skipped. The updated time is set per backup, so times can differ slightly within one
            // call.
            for (BackupObject bo : bos) {
                BackupObject backupObject = gr.reattach(bo);
                if (backupObject != null) {
                    backupObject.setCondition(condition);
                    backupObject.setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.save(backupObject);
                }
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setRemovalState(List<Savepoint> savepoints, Savepoint.REMOVAL_STATE state) throws BackupObjectServiceException {
        try {
            for (Savepoint sp : savepoints) {
                // A savepoint that has not been saved yet (null id) is only changed in memory. A
                // saved one is loaded fresh and saved. The caller's instance is updated too, so it
                // reflects the new state either way.
                Savepoint savepoint = sp.getId() == null ? sp : gr.get(Savepoint.class, sp.getId());
                if (savepoint != null) {
                    savepoint.setRemovalState(state);
                    gr.save(savepoint);
                }
                sp.setRemovalState(state);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Drops the given savepoints from the backup and takes their consumed space off its stats.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void removeSavepoints(BackupObject bo, List<Long> savepointIds) throws BackupObjectServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            if (backupObject == null || savepointIds == null || savepointIds.isEmpty()) {
                return;
            }
            // Ids are deduplicated so the same savepoint is not counted twice.
            Set<Long> ids = new HashSet<>(savepointIds);
            long freed = 0;
            List<Savepoint> removed = new ArrayList<>();
            for (Savepoint sp : backupObject.getSavepoints()) {
                if (ids.contains(sp.getId())) {
                    removed.add(sp);
                    // A null consumed size counts as 0.
                    freed += sp.getConsumed() == null ? 0 : sp.getConsumed();
                }
            }
            backupObject.getSavepoints().removeAll(removed);
            BackupObjectStats stats = backupObject.getStats();
            long consumed = stats.getConsumed() == null ? 0 : stats.getConsumed();
            // Example: stats consumed 100, removed savepoints of 30 and 50 give 20. If the freed
            // total were larger than 100, the result is clamped to 0 rather than going negative.
            stats.setConsumed(Math.max(0, consumed - freed));
            backupObject.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(backupObject);
            // savepoints no longer referenced by the collection (e.g. loaded elsewhere)
            for (Long id : ids) {
                Savepoint sp = gr.get(Savepoint.class, id);
                // Ids that were not in the backup's collection are loaded and removed one by one.
                // Entries already taken out of the collection are skipped.
                if (sp != null && !removed.contains(sp)) {
                    gr.remove(sp);
                }
            }
            // Runs after the collection shrinks so the counters reflect only the remaining
            // savepoints.
            updateCounters(backupObject);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Recounts corrupted and missing savepoints from the in-memory collection; other check states
     * are not counted.
     */
    private void updateCounters(BackupObject bo) {
        int corrupted = 0;
        int notFound = 0;
        for (Savepoint sp : bo.getSavepoints()) {
            if (sp.getCheckState() == Savepoint.CHECK_STATE.CORRUPTED) {
                corrupted++;
            } else if (sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND) {
                notFound++;
            }
        }
        bo.getStats().setCorrupted(corrupted).setNotFound(notFound);
    }

    /**
     * Checks a removal before anything is destroyed: every savepoint belongs to the backup, none is
     * already being removed, retention never removes a savepoint kept forever, and when a job still
     * uses the backup (hasBoBlocking) retention keeps its last healthy full savepoint.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public void validateSavepointRemoval(BackupObject bo, List<Savepoint> spList, BackupObject.REMOVE_ACTION removeAction,
                                         boolean hasBoBlocking) throws BackupObjectServiceException {
        // An empty request is rejected with an exception rather than treated as a no-op.
        if (bo == null || spList == null || spList.isEmpty()) {
            throw new BackupObjectServiceException("no savepoints to remove");
        }
        // Both schedule retention and old-savepoint removal count as retention here.
        boolean retention = removeAction == BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION
                || removeAction == BackupObject.REMOVE_ACTION.OLD_SAVEPOINT;
        for (Savepoint sp : spList) {
            // Ownership is checked only when both ids are set, so an unsaved savepoint or backup
            // passes this check.
            if (sp.getBackupObjectSavepointId() != null && bo.getId() != null && !bo.getId().equals(sp.getBackupObjectSavepointId())) {
                throw new BackupObjectServiceException("savepoint " + sp.getUuid() + " does not belong to backup " + bo.getUuid());
            }
            // A savepoint already pending removal is accepted only by the REMOVE_PENDING_REMOVAL
            // action.
            if (sp.isPendingRemoval() && removeAction != BackupObject.REMOVE_ACTION.REMOVE_PENDING_REMOVAL) {
                throw new BackupObjectServiceException("savepoint " + sp.getUuid() + " is already being removed");
            }
            if (retention && sp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER) {
                throw new BackupObjectServiceException("savepoint " + sp.getUuid() + " is kept forever");
            }
        }
        if (retention && hasBoBlocking) {
            Set<Long> removing = spList.stream().map(Savepoint::getId).filter(Objects::nonNull).collect(Collectors.toSet());
            // Example: a backup holds healthy fulls F1 and F2 and one incremental. Removing F1 and
            // F2 leaves no healthy full, so the removal is rejected. If no healthy full existed
            // beforehand, nothing is rejected.
            boolean healthyFullLeft = getSavepoints(bo).stream()
                    .filter(sp -> !removing.contains(sp.getId()))
                    .anyMatch(sp -> sp.getType() == Savepoint.TYPE.FULL && sp.isAvailable());
            boolean hadHealthyFull = getSavepoints(bo).stream()
                    .anyMatch(sp -> sp.getType() == Savepoint.TYPE.FULL && sp.isAvailable());
            if (hadHealthyFull && !healthyFullLeft) {
                throw new BackupObjectServiceException("the last healthy full savepoint of " + bo.getUuid() + " is used by a job");
            }
        }
    }

    /**
     * Marks on the DTO whether removing this savepoint would leave the backup without its last
     * healthy (or last corrupted) full savepoint, and whether a later incremental depends on it.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public void validateSavepointRemoval(BackupObject bo, Savepoint savepoint, SavepointDto dto) throws BackupObjectServiceException {
        if (bo == null || savepoint == null || dto == null) {
            return;
        }
        // One pass in creation order. It records the savepoint right after the target, and the
        // last healthy and last corrupted full savepoint. Fulls pending removal are not counted.
        List<Savepoint> savepoints = getSavepoints(bo);
        int healthyFull = 0;
        int corruptedFull = 0;
        Savepoint lastHealthyFull = null;
        Savepoint lastCorruptedFull = null;
        Savepoint next = null;
        boolean passed = false;
        for (Savepoint sp : savepoints) {
            if (passed && next == null) {
                next = sp;
            }
            if (Objects.equals(sp.getId(), savepoint.getId())) {
                passed = true;
            }
            if (sp.getType() != Savepoint.TYPE.FULL || sp.isPendingRemoval()) {
                continue;
            }
            // The corrupted check comes first, so a corrupted full is never counted as healthy
            // even if it reports itself available.
            if (sp.getCheckState() == Savepoint.CHECK_STATE.CORRUPTED) {
                corruptedFull++;
                lastCorruptedFull = sp;
            } else if (sp.isAvailable()) {
                healthyFull++;
                lastHealthyFull = sp;
            }
        }
        boolean isFull = savepoint.getType() == Savepoint.TYPE.FULL;
        // Example: fulls F1 (corrupted) and F2 (healthy), target F2, so healthyFull is 1 and the
        // last healthy full is F2, giving true. The corrupted flag is set only when no healthy
        // full exists and the target is the only corrupted full.
        dto.setLastUncorruptedRemaining(isFull && healthyFull == 1 && lastHealthyFull != null
                && Objects.equals(lastHealthyFull.getId(), savepoint.getId()));
        dto.setLastCorruptedRemaining(isFull && healthyFull == 0 && corruptedFull == 1 && lastCorruptedFull != null
                && Objects.equals(lastCorruptedFull.getId(), savepoint.getId()));
        // Only the savepoint right after the target is checked. If the target is not in the list,
        // next stays null and no dependency is reported.
        dto.setHasDependentSp(next != null && next.getType() == Savepoint.TYPE.INCREMENTAL && !next.isPendingRemoval());
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean hasImmutableSavepoint(BackupObject bo) {
        // True for any savepoint whose immutability has not yet expired, whatever its check state.
        return hasImmutable(listSavepoints(bo), false);
    }

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean hasImmutableCorruptedOrMissingSavepoint(BackupObject bo) {
        // Same check limited to savepoints that are corrupted or not found.
        return hasImmutable(listSavepoints(bo), true);
    }

    /**
     * Same checks limited to the savepoints the given federated member holds.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public boolean hasImmutableSavepointInFederatedRepositoryMember(BackupObject bo, BackupRepository member,
                                                                  boolean corruptedOrMissingOnly) {
        if (member == null) {
            return false;
        }
        // Uses the unsorted list, since only membership matters here.
        List<Savepoint> onMember = listSavepoints(bo).stream()
                .filter(sp -> member.getId().equals(sp.getActualRepositoryId()))
                .collect(Collectors.toList());
        return hasImmutable(onMember, corruptedOrMissingOnly);
    }

    /**
     * Same query as getSavepoints but without sorting or exception wrapping.
     */
    private List<Savepoint> listSavepoints(BackupObject bo) {
        if (bo == null || bo.getId() == null) {
            return new ArrayList<>();
        }
        return gr.getMultipleByAttribute(Savepoint.class, null, Savepoint.FIELD_BACKUP_OBJECT_SAVEPOINT_ID, bo.getId());
    }

    private static boolean hasImmutable(List<Savepoint> savepoints, boolean corruptedOrMissingOnly) {
        // The current time is read once, so every savepoint in the call is compared with the same
        // moment.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (Savepoint sp : savepoints) {
            // A savepoint with no expiry, or whose expiry is at or before now, is not immutable.
            // Example: an expiry one hour ahead counts, and one equal to now does not.
            if (sp.getImmutableExpired() == null || !sp.getImmutableExpired().isAfter(now)) {
                continue;
            }
            if (!corruptedOrMissingOnly || sp.getCheckState() == Savepoint.CHECK_STATE.CORRUPTED
                    || sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND) {
                return true;
            }
        }
        return false;
    }
}
