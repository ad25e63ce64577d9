package com.company.product.services.backup.core.model;

import com.company.product.services.backup.core.call.SavepointRetentionEscalationTracker;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks per-savepoint retention progress for cumulative-mode backup (keepForever) across passes.
 * Every attempted candidate is charged toward the attempt cap, whether it was updated, failed,
 * skipped or not reported at all.
 */
public class KeepForeverProgress implements SavepointRetentionEscalationTracker {

    /** Attempts before an id is considered stuck and stops being retried. */
    private static final int MAX_ATTEMPTS = 2;

    /**
     * Distinct backup objects failing at one repository result before recordFailure reports that
     * the failure should escalate.
     */
    private static final int ESCALATION_OBJECT_THRESHOLD = 2;

    private final Set<Long> updated = new HashSet<>();
    private final Map<Long, Integer> attempts = new HashMap<>();
    private final Map<Long, String> failureReasons = new HashMap<>();

    /**
     * Result-level failure evidence: physicalRepositoryId -> result -> backupObjectId -> the distinct
     * savepoints that failed for that object and have not been cleared by a success.
     */
    private final Map<Long, Map<REPOSITORY_RESULT, Map<Long, Set<Long>>>> escalationEvidence = new HashMap<>();

    /**
     * Folds one pass's outcome into the tally: updated retentions clear their attempts and any prior
     * failure reason; failures and skips are counted against the attempt cap, failures keeping their
     * reason; ids in {@code attempted} that the result did not report are counted as well. Ids already
     * recorded in the result are not double-counted.
     */
    public void record(SavepointRetentionResult result, Collection<Long> attempted) {
        // Reported outcomes are folded in first so the loop below skips them. Example: attempted
        // {1,2,3}, result failed 1 and updated 2. Then 1 is charged once, 2 is cleared, and 3 is
        // charged as unreported.
        Set<Long> reported = recordReported(result);
        for (Long id : attempted) {
            if (!reported.contains(id)) {
                countAttempt(id);
            }
        }
    }

    /** Folds in the outcomes of a partial result, if there is one. */
    public void recordPartial(SavepointRetentionResult result) {
        if (result != null) {
            // Ids the aborted pass never reached are not charged here.
            recordReported(result);
        }
    }

    private Set<Long> recordReported(SavepointRetentionResult result) {
        Set<Long> reported = new HashSet<>(result.getUpdated());
        for (Long id : result.getUpdated()) {
            updated.add(id);
            // Clearing the count makes an updated id attemptable again.
            attempts.remove(id);
            // A failure reason marks an id as still unretained, so it is stale once the id is updated.
            failureReasons.remove(id);
        }
        // Failures are applied after updates, so an id reported in both ends up charged and
        // carrying a reason.
        for (SavepointRetentionResult.Failure failure : result.getFailures()) {
            reported.add(failure.getSavepointId());
            countAttempt(failure.getSavepointId());
            failureReasons.put(failure.getSavepointId(), failure.getReason());
        }
        for (Long id : result.getSkipped()) {
            reported.add(id);
            countAttempt(id);
        }
        return reported;
    }

    /** Candidates that still have attempts left, in the caller's order. */
    public List<Long> attemptable(Collection<Long> candidates) {
        List<Long> result = new ArrayList<>();
        for (Long id : candidates) {
            // With a cap of 2, one failed pass leaves an id attemptable and a second pass drops
            // it.
            if (attempts.getOrDefault(id, 0) < MAX_ATTEMPTS) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Candidates still owed a retry: attempted at least once, under the cap, and carrying a failure
     * reason. Empty when nothing has failed.
     */
    public List<Long> owedRetry(Collection<Long> candidates) {
        List<Long> result = new ArrayList<>();
        for (Long id : candidates) {
            int used = attempts.getOrDefault(id, 0);
            // used > 0 excludes ids never tried. The reason check excludes ids that were only
            // skipped, since skips are charged but store no reason.
            if (used > 0 && used < MAX_ATTEMPTS && failureReasons.containsKey(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** Forgets prior attempts and failure reasons; updated ids are kept. */
    public void resetAttempts() {
        // Escalation evidence and updated ids survive this, so updatedCount stays cumulative
        // across resets.
        attempts.clear();
        failureReasons.clear();
    }

    /**
     * Records one failed retention as evidence for its repository and result (see escalationEvidence).
     * Returns true when at least ESCALATION_OBJECT_THRESHOLD distinct backup objects have failed there.
     * A null repository id, backup object id or result is not recorded and returns false.
     */
    @Override
    public boolean recordFailure(Long physicalRepositoryId, REPOSITORY_RESULT result, Long backupObjectId, Long savepointId) {
        if (physicalRepositoryId == null || backupObjectId == null || result == null) {
            return false;
        }
        Map<Long, Set<Long>> objects = escalationEvidence
                .computeIfAbsent(physicalRepositoryId, r -> new HashMap<>())
                .computeIfAbsent(result, k -> new HashMap<>());
        // An object counts once however many savepoints fail for it. Example: object A fails on
        // savepoints 10 and 11, which gives size 1 and returns false. Object B then fails, which
        // gives 2 and returns true.
        objects.computeIfAbsent(backupObjectId, k -> new HashSet<>()).add(savepointId);
        // Counted per repository and result, so failures under different results never add up.
        return objects.size() >= ESCALATION_OBJECT_THRESHOLD;
    }

    /** An object's transient condition healed: withdraw its witness and prune empty branches. */
    @Override
    public void recordSuccess(Long physicalRepositoryId, Long backupObjectId, Long savepointId) {
        if (physicalRepositoryId == null || backupObjectId == null) {
            return;
        }
        Map<REPOSITORY_RESULT, Map<Long, Set<Long>>> byResult = escalationEvidence.get(physicalRepositoryId);
        if (byResult == null) {
            return;
        }
        // The savepoint is withdrawn under every result of the repository. An object stays a
        // witness until all its failed savepoints succeed.
        byResult.values().removeIf(objects -> {
            Set<Long> failed = objects.get(backupObjectId);
            if (failed != null) {
                failed.remove(savepointId);
                if (failed.isEmpty()) {
                    objects.remove(backupObjectId);
                }
            }
            return objects.isEmpty();
        });
        // Pruning keeps later lookups from finding empty repository branches.
        if (byResult.isEmpty()) {
            escalationEvidence.remove(physicalRepositoryId);
        }
    }

    /** Of the given candidates, those that carry a recorded failure reason. */
    public List<Long> failedAmong(Collection<Long> stillExpired) {
        List<Long> result = new ArrayList<>();
        for (Long id : stillExpired) {
            if (failureReasons.containsKey(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** The last failure reason recorded for a savepoint, or null if none is recorded. */
    public String reasonFor(Long savepointId) {
        // Also null for updated ids, whose reason is cleared, and for a failure recorded with a
        // null reason.
        return failureReasons.get(savepointId);
    }

    /** Total savepoints that became retained. */
    public int updatedCount() {
        // Distinct ids; an id updated in several passes counts once.
        return updated.size();
    }

    private void countAttempt(Long savepointId) {
        attempts.merge(savepointId, 1, Integer::sum);
    }
}
