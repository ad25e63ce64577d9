/*
 * Gathers, for a list of backup objects, the lookup data needed per object: the latest savepoint
 * creation date, the encryption state, which job UUIDs still exist, and which objects still have
 * immutably locked savepoints, some of them corrupted or missing. One read-only transaction fills
 * five collections in turn. Job UUIDs are checked in batches of 1000. Savepoint data is gathered
 * in chunks, through an aggregated flag query on Postgres or by loading savepoints otherwise.
 * Immutability is then checked per repository. The collections are returned in a
 * BackupObjectListSupport record whose methods answer lookups by id.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.dao.SavepointEncryptionServiceDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GetBackupObjectListSupportOperation {

    /**
     * Batch size for the id lists in savepoint and immutability queries, which keeps each IN
     * clause bounded. Job UUID lookups use their own batch size of 1000.
     */
    private static final int CHUNK = 200;
    /**
     * Savepoint property holding the owning backup object's id, shared by the criteria queries and
     * the filter so both match on the same column.
     */
    private static final String PROPERTY_BACKUP_OBJECT_SAVEPOINT_ID = "backupObjectSavepointId";

    @Autowired
    private GenericResolver gr;
    @Autowired
    private GetBackupObjectEncryptionStateOperation getBackupObjectEncryptionStateOperation;
    @Autowired
    private SavepointEncryptionServiceDao savepointEncryptionServiceDao;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Null or empty input returns an empty bundle without touching the database. Any Throwable
     * raised while collecting, including errors, is wrapped in BackupObjectServiceException.
     */
    @Transactional(readOnly = true)
    public BackupObjectListSupport getBackupObjectListSupport(List<BackupObject> bos) throws BackupObjectServiceException {
        Map<Long, DateTime> latestSavepointCreatedDates = new HashMap<>();
        Map<Long, CheckEncryptionStateResponse> encryptionStates = new HashMap<>();
        Set<String> existingJobUuids = new HashSet<>();
        Set<Long> immutableBackupObjectIds = new HashSet<>();
        Set<Long> immutableCorruptedBackupObjectIds = new HashSet<>();

        if (bos == null || bos.isEmpty()) {
            return new BackupObjectListSupport(latestSavepointCreatedDates, encryptionStates, existingJobUuids,
                immutableBackupObjectIds, immutableCorruptedBackupObjectIds);
        }

        try {
            // Each UUID is looked up only once, and objects without a job UUID add nothing, so
            // isJobExists is false for them.
            List<String> jobUuidList = bos.stream()
                .map(BackupObject::getJobUuid)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
            // Example: 2500 UUIDs are queried as 0–1000, 1000–2000 and 2000–2500. Only UUIDs of
            // jobs actually found end up in the set.
            for (int i = 0; i < jobUuidList.size(); i += 1000) {
                List<String> chunkUuids = jobUuidList.subList(i, Math.min(i + 1000, jobUuidList.size()));
                List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, new Object[]{"uuid", chunkUuids});
                jobs.stream().map(Job::getUuid).forEach(existingJobUuids::add);
            }

            // Checked once. After any chunk reports a failed Postgres query, the flag stays false
            // and every later chunk uses the in-memory path.
            boolean usePostgresJsonPath = CommonUtils.isPostgres(sessionFactory);
            for (int i = 0; i < bos.size(); i += CHUNK) {
                List<BackupObject> chunk = bos.subList(i, Math.min(i + CHUNK, bos.size()));
                if (usePostgresJsonPath) {
                    usePostgresJsonPath = collectSavepointSupportPostgres(chunk, latestSavepointCreatedDates, encryptionStates);
                } else {
                    collectSavepointSupportInMemory(chunk, latestSavepointCreatedDates, encryptionStates);
                }
            }

            // Runs over the whole list rather than per chunk, because objects are regrouped by
            // repository first.
            collectImmutableSupport(bos, immutableBackupObjectIds, immutableCorruptedBackupObjectIds);
            return new BackupObjectListSupport(latestSavepointCreatedDates, encryptionStates, existingJobUuids,
                immutableBackupObjectIds, immutableCorruptedBackupObjectIds);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Only objects whose repository is non-null, non-federated and supports immutable object lock
     * are considered. Each repository's time is fetched once for all of its objects, and each
     * chunk then costs two queries: any lock, and lock with a bad check state.
     */
    private void collectImmutableSupport(List<BackupObject> bos, Set<Long> immutableBoIds, Set<Long> immutableCorruptedBoIds) {
        Map<Long, BackupRepository> reposById = new HashMap<>();
        Map<Long, List<Long>> boIdsByRepo = new HashMap<>();
        for (BackupObject bo : bos) {
            BackupRepository br = bo.getRepository();
            if (br != null && !br.isFederatedRepository() && br.isImmutableObjectLockSupported()) {
                reposById.putIfAbsent(br.getId(), br);
                boIdsByRepo.computeIfAbsent(br.getId(), k -> new ArrayList<>()).add(bo.getId());
            }
        }
        for (var entry : boIdsByRepo.entrySet()) {
            // Lock expiry is compared against the repository's clock, not the local one.
            DateTime repositoryTime = backupRepositoryService.getRepositoryTime(reposById.get(entry.getKey()));
            List<Long> repoBoIds = entry.getValue();
            for (int i = 0; i < repoBoIds.size(); i += CHUNK) {
                List<Long> chunk = repoBoIds.subList(i, Math.min(i + CHUNK, repoBoIds.size()));
                immutableBoIds.addAll(immutableSavepointBoIds(chunk, repositoryTime, false));
                immutableCorruptedBoIds.addAll(immutableSavepointBoIds(chunk, repositoryTime, true));
            }
        }
    }

    /**
     * Returns the distinct ids of backup objects having at least one savepoint whose
     * immutableExpired is at or after repositoryTime. With the flag set, only savepoints whose
     * check state is CORRUPTED or NOT_FOUND count. Null ids are dropped, and the Number cast
     * accepts whatever numeric type the projection yields.
     */
    private Set<Long> immutableSavepointBoIds(List<Long> boIds, DateTime repositoryTime, boolean corruptedOrMissingOnly) {
        if (boIds.isEmpty()) {
            // Skips the query so no empty IN clause is built.
            return Collections.emptySet();
        }
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Savepoint.class)
            .add(Restrictions.in(PROPERTY_BACKUP_OBJECT_SAVEPOINT_ID, boIds))
            .add(Restrictions.ge("immutableExpired", repositoryTime));
        if (corruptedOrMissingOnly) {
            criteria.add(Restrictions.in("checkState",
                CollectionUtils.arl(new Savepoint.CHECK_STATE[]{Savepoint.CHECK_STATE.CORRUPTED,
                    Savepoint.CHECK_STATE.NOT_FOUND})));
        }
        criteria.setProjection(Projections.distinct(Projections.property(PROPERTY_BACKUP_OBJECT_SAVEPOINT_ID)))
            .setReadOnly(true);
        Set<Long> result = new HashSet<>();
        for (Object boId : criteria.list()) {
            if (boId != null) {
                result.add(((Number) boId).longValue());
            }
        }
        return result;
    }

    /**
     * Loads all savepoints of the chunk in one unlimited query and groups them by owning id. The
     * latest date is the newest created value, but one savepoint with a null created makes it
     * null. Example: 10:00 and 12:00 give 12:00; 10:00 and null give null.
     */
    private void collectSavepointSupportInMemory(List<BackupObject> chunk, Map<Long, DateTime> latestDates,
                                                 Map<Long, CheckEncryptionStateResponse> encryptionStates) {
        List<Object> boIds = new ArrayList<>();
        for (BackupObject bo : chunk) {
            boIds.add(bo.getId());
        }
        Filter filter = Filter.create().setUseUnlimitedCount(true).setCriteria(
            CollectionUtils.arl(new FilterCriterion[]{new FilterCriterion().setName(PROPERTY_BACKUP_OBJECT_SAVEPOINT_ID)
                .setType(FilterCriterion.TYPE.IN).setValues(boIds)})
        );
        List<Savepoint> savepoints = gr.getListNoTotalCount(Savepoint.class, filter).getList();

        Map<Long, List<Savepoint>> savepointsByBoId = new HashMap<>();
        for (Savepoint sp : savepoints) {
            savepointsByBoId.computeIfAbsent(sp.getBackupObjectSavepointId(), k -> new ArrayList<>()).add(sp);
        }

        for (BackupObject bo : chunk) {
            DateTime latest = null;
            boolean hasNullCreated = false;
            for (Savepoint sp : savepointsByBoId.getOrDefault(bo.getId(), Collections.emptyList())) {
                DateTime created = sp.getCreated();
                if (created == null) {
                    hasNullCreated = true;
                    // One null already decides the result, so the remaining savepoints need not be
                    // read.
                    break;
                }
                if (latest == null || created.isAfter(latest)) {
                    latest = created;
                }
            }
            // Every object in the chunk gets a key, with a null value when it has no savepoints or
            // a null creation date.
            latestDates.put(bo.getId(), hasNullCreated ? null : latest);
        }

        // Encryption states reuse the grouped savepoints, so they are not loaded a second time.
        encryptionStates.putAll(getBackupObjectEncryptionStateOperation.getBackupObjectEncryptionStates(chunk, savepointsByBoId));
    }

    /**
     * Self-backup objects always take the in-memory path. The result is false only when the
     * aggregated query for the other objects failed; with no such objects it is true.
     */
    private boolean collectSavepointSupportPostgres(List<BackupObject> chunk, Map<Long, DateTime> latestDates,
                                                    Map<Long, CheckEncryptionStateResponse> encryptionStates) {
        List<BackupObject> selfBackup = new ArrayList<>();
        List<BackupObject> nonSelfBackup = new ArrayList<>();
        for (BackupObject bo : chunk) {
            if (BackupObject.SOURCE_TYPE.SELF_BACKUP == bo.getSourceType()) {
                selfBackup.add(bo);
            } else {
                nonSelfBackup.add(bo);
            }
        }
        if (!selfBackup.isEmpty()) {
            collectSavepointSupportInMemory(selfBackup, latestDates, encryptionStates);
        }
        if (nonSelfBackup.isEmpty()) {
            return true;
        }
        Session session = sessionFactory.getCurrentSession();
        java.sql.Savepoint jdbcSavepoint = null;
        try {
            // The JDBC savepoint is taken before the flag query. On Postgres a failed statement
            // aborts the whole transaction, so rolling back to this point lets the fallback
            // queries still run.
            jdbcSavepoint = session.doReturningWork(connection -> connection.setSavepoint());
            collectNonSelfSupportPostgres(nonSelfBackup, latestDates, encryptionStates);
            return true;
        } catch (Exception e) {
            // The error is reported, the transaction is rolled back to the savepoint taken before
            // the flag query, and the same objects are then collected in memory, so the caller
            // still gets a full result.
            alerter.error(e);
            // If taking the savepoint itself failed, there is nothing to roll back to, and the
            // fallback still runs.
            if (jdbcSavepoint != null) {
                // Copied into a local that is never reassigned so the lambda can capture it.
                java.sql.Savepoint toRollback = jdbcSavepoint;
                session.doWork(connection -> connection.rollback(toRollback));
            }
            collectSavepointSupportInMemory(nonSelfBackup, latestDates, encryptionStates);
            return false;
        }
    }

    /**
     * Turns flag rows into per-object counts of total savepoints, encrypted ones, and encrypted
     * ones with a password available. Example: rows for one object that are encrypted with a
     * password, encrypted without one, and unencrypted give [3, 2, 1]. The newest non-null created
     * value is tracked alongside.
     */
    private void collectNonSelfSupportPostgres(List<BackupObject> nonSelfBackup, Map<Long, DateTime> latestDates,
                                               Map<Long, CheckEncryptionStateResponse> encryptionStates) {
        List<Long> boIds = new ArrayList<>();
        for (BackupObject bo : nonSelfBackup) {
            boIds.add(bo.getId());
        }
        Map<Long, int[]> counts = new HashMap<>(); // [total, encrypted, available]
        Map<Long, Long> maxCreated = new HashMap<>();
        Map<Long, Boolean> anyNullCreated = new HashMap<>();
        for (BackupObject bo : nonSelfBackup) {
            // Pre-seeded so objects with no rows still get fromCounts(0, 0, 0, true) below, and
            // counts.get never returns null.
            counts.put(bo.getId(), new int[3]);
        }
        for (SavepointEncryptionServiceDao.EncryptionFlags f : savepointEncryptionServiceDao.getEncryptionFlagsByBackupObjectIds(boIds)) {
            // Rows for ids outside the input still get an array instead of failing.
            int[] c = counts.computeIfAbsent(f.backupObjectId(), k -> new int[3]);
            c[0]++;
            if (f.encrypted()) {
                c[1]++;
                if (f.passwordAvailable()) {
                    c[2]++;
                }
            }
            if (f.created() == null) {
                anyNullCreated.put(f.backupObjectId(), true);
            } else {
                Long mx = maxCreated.get(f.backupObjectId());
                if (mx == null || f.created() > mx) {
                    maxCreated.put(f.backupObjectId(), f.created());
                }
            }
        }
        for (BackupObject bo : nonSelfBackup) {
            int[] c = counts.get(bo.getId());
            encryptionStates.put(bo.getId(),
                getBackupObjectEncryptionStateOperation.fromCounts(c[0], c[1], c[2], true));
            Long mx = maxCreated.get(bo.getId());
            // Null when any row had a null creation time or when there were no rows at all,
            // matching the in-memory rule. Otherwise the stored value is handed to DateTime as
            // epoch milliseconds.
            DateTime latest = !Boolean.TRUE.equals(anyNullCreated.get(bo.getId())) && mx != null ? new DateTime(mx) : null;
            latestDates.put(bo.getId(), latest);
        }
    }

    /**
     * Holds the collections exactly as built. Map lookups return null for unknown ids.
     */
    public record BackupObjectListSupport(Map<Long, DateTime> latestSavepointCreatedDates,
                                          Map<Long, CheckEncryptionStateResponse> encryptionStates,
                                          Set<String> existingJobUuids,
                                          Set<Long> immutableBackupObjectIds,
                                          Set<Long> immutableCorruptedBackupObjectIds) {

        public DateTime getLatestSavepointCreatedDate(Long backupObjectId) {
            return latestSavepointCreatedDates.get(backupObjectId);
        }

        public CheckEncryptionStateResponse getEncryptionState(Long backupObjectId) {
            return encryptionStates.get(backupObjectId);
        }

        /**
         * A null UUID is answered false without consulting the set.
         */
        public boolean isJobExists(String jobUuid) {
            return jobUuid != null && existingJobUuids.contains(jobUuid);
        }

        /**
         * Null ids are answered false, the same as ids outside the set.
         */
        public boolean isImmutable(Long backupObjectId) {
            return backupObjectId != null && immutableBackupObjectIds.contains(backupObjectId);
        }

        public boolean isImmutableCorrupted(Long backupObjectId) {
            return backupObjectId != null && immutableCorruptedBackupObjectIds.contains(backupObjectId);
        }
    }
}
