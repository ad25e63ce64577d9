package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.RetentionImportApprovalGuard;
import com.company.product.services.backup.core.call.RecalculateSavepointRetentionRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reconciles schedule-based retention for savepoints of a set of backup objects. Savepoints still following the legacy job
 * retention are converted to a schedule-based date (or kept forever when no schedule date applies); with
 * {@code recomputeExplicitRetention} or an explicit savepoint scope, explicitly configured retention is recomputed as well.
 * Each savepoint is updated under the same lock and divergence reporting as manual retention
 * ({@link ManageSavepointOperation#lockForRetention} + {@link ManageSavepointOperation#applyRetention}).
 */
@Component
public class RecalculateScheduleRetentionOperation {

    private static final LockOwner LOCK_OWNER = LockOwner.create("Recalculate schedule retention operation");

    /** Maximum number of backup objects processed in a single request. */
    private static final int MAX_BACKUP_OBJECTS = 1000;

    /** Maximum total number of savepoints processed across all backup objects in a single request. */
    private static final int MAX_TOTAL_TARGETS = 10_000;

    /** Maximum number of savepoints a backup object may have for its candidates to be planned. */
    private static final int MAX_CONTEXT_SAVEPOINTS = 200_000;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private SavepointRetentionMigrateService savepointRetentionMigrateService;
    @Autowired
    private JobSchedulingService jobSchedulingService;
    @Autowired
    private ManageSavepointOperation manageSavepointOperation;
    @Autowired
    private RetentionImportApprovalGuard retentionImportApprovalGuard;

    public SavepointRetentionResult recalculate(RecalculateSavepointRetentionRequest request) throws BackupServiceException {
        final SavepointRetentionResult result = new SavepointRetentionResult();
        // A null request or empty vid list returns an empty result without calling the approval
        // guard.
        if (request == null || CollectionUtils.isNullOrEmpty(request.getBackupObjectVids())) {
            return result;
        }
        // Checked on the raw list, so duplicate vids count toward the cap.
        if (request.getBackupObjectVids().size() > MAX_BACKUP_OBJECTS) {
            throw new BackupServiceException(Lang.get("services.backup.recalc.savepoint.retention.too.many",
                                                     String.valueOf(MAX_BACKUP_OBJECTS)));
        }
        // Checked before de-duplication, so repeated ids count toward the cap.
        if (request.getSavepointIds() != null && request.getSavepointIds().size() > MAX_TOTAL_TARGETS) {
            throw new BackupServiceException(Lang.get("services.backup.recalc.savepoint.retention.too.many",
                                                     String.valueOf(MAX_TOTAL_TARGETS)));
        }
        // Duplicate vids are planned once, in first-occurrence order.
        final List<String> vids = request.getBackupObjectVids()
                                         .stream()
                                         .distinct()
                                         .collect(Collectors.toList());
        // An explicit savepointIds scope also forces explicit retention to be recomputed.
        final Set<Long> scope = CollectionUtils.isNullOrEmpty(request.getSavepointIds()) ? null : new HashSet<>(request.getSavepointIds());
        final boolean recomputeExplicit = request.isRecomputeExplicitRetention() || scope != null;
        final RecalcPlan plan;
        try {
            // BackupServiceException, including the total-cap error from planning, is rethrown
            // unchanged. Anything else is wrapped.
            plan = buildPlan(vids, scope, recomputeExplicit);
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
        // Verify the import approval for every planned savepoint before anything is applied.
        retentionImportApprovalGuard.assertImportApproved(plan.targets.stream()
                                                                     .map(target -> target.savepointId)
                                                                     .collect(Collectors.toList()));
        // Plan-phase skips are recorded before any apply outcome.
        plan.skipped.forEach(result::addSkipped);
        // Without explicit recompute, only savepoints still following the legacy job retention are changed at apply time.
        final boolean preserveExplicit = !recomputeExplicit;
        for (final RetentionTarget target : plan.targets) {
            applyOne(target, preserveExplicit, result);
        }
        // Report scoped savepoints that are neither updated, skipped nor failed as skipped.
        if (scope != null) {
            final Set<Long> accounted = new HashSet<>(result.getUpdated());
            accounted.addAll(result.getSkipped());
            result.getFailures().forEach(failure -> accounted.add(failure.getSavepointId()));
            for (final Long id : scope) {
                if (!accounted.contains(id)) {
                    result.addSkipped(id);
                }
            }
        }
        return result;
    }

    /** Whether the savepoint still follows the legacy job retention. */
    private static boolean isLegacyJobRetention(final Savepoint sp) {
        return sp.followsJobRetention();
    }

    // Builds the plan in a read transaction, considering only jobs with schedule retention enabled.
    private RecalcPlan buildPlan(final List<String> vids, final Set<Long> scope, final boolean recomputeExplicit) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final RecalcPlan plan = new RecalcPlan();
                // All jobs are loaded once per request and shared by every backup object.
                final List<com.company.product.services.job.management.core.model.Job> allJobs =
                    gr.getAll(com.company.product.services.job.management.core.model.Job.class);
                final List<com.company.product.services.job.management.core.model.Job> scheduleRetentionJobs = new ArrayList<>();
                for (final com.company.product.services.job.management.core.model.Job job : allJobs) {
                    // A null flag counts as disabled.
                    if (Boolean.TRUE.equals(job.getScheduleRetention())) {
                        scheduleRetentionJobs.add(job);
                    }
                }
                for (final String vid : vids) {
                    planBackupObject(vid, scope, recomputeExplicit, scheduleRetentionJobs, plan);
                }
                // Unchecked cast; readAndReturn hands the plan back as T.
                return (T) plan;
            }
        });
    }

    private void planBackupObject(final String vid,
                                  final Set<Long> scope,
                                  final boolean recomputeExplicit,
                                  final List<com.company.product.services.job.management.core.model.Job> scheduleRetentionJobs,
                                  final RecalcPlan plan) throws BackupServiceException {
        final BackupObject bo;
        final List<Savepoint> savepoints;
        try {
            bo = (BackupObject) InventoryUtils.get(gr, vid);
            // An unknown vid contributes nothing to the plan.
            if (bo == null) {
                return;
            }
            savepoints = backupObjectService.getSavepoints(bo);
        } catch (Throwable t) {
            // A backup object that cannot be loaded is only logged. Its savepoints are neither
            // planned nor skipped; in a scoped run the final pass reports them as skipped.
            alerter.l7warn("services.backup.recalc.savepoint.retention.bo.failed", String.valueOf(vid), String.valueOf(t.getMessage()));
            return;
        }
        // Only savepoints that need reconciliation (and are in scope for a scoped run) go to the planner.
        final List<Savepoint> candidates = savepoints.stream()
                                                     .filter(sp -> recomputeExplicit || isLegacyJobRetention(sp))
                                                     .filter(sp -> scope == null || scope.contains(sp.getId()))
                                                     .collect(Collectors.toList());
        if (candidates.isEmpty()) {
            return;
        }
        // This check comes after the empty-candidates check, so an oversized backup object with
        // nothing to reconcile is passed over without being reported. Candidates skipped here are
        // added without the total-cap check.
        if (savepoints.size() > MAX_CONTEXT_SAVEPOINTS) {
            // Too many savepoints to plan: report every candidate as skipped.
            candidates.forEach(sp -> plan.skipped.add(sp.getId()));
            return;
        }
        // Fail before any execution when the request exceeds the total savepoint cap.
        if (plan.targets.size() + plan.skipped.size() + candidates.size() > MAX_TOTAL_TARGETS) {
            throw new BackupServiceException(Lang.get("services.backup.recalc.savepoint.retention.too.many",
                                                     String.valueOf(MAX_TOTAL_TARGETS)));
        }
        final com.company.product.services.job.management.core.model.Job job = resolveOwningJob(vid, scheduleRetentionJobs);
        // If there is no owning job, the owner is ambiguous, or no schedule is usable, the
        // candidates keep their current retention and are reported as skipped.
        if (job == null || !hasApplicableSchedule(job)) {
            candidates.forEach(sp -> plan.skipped.add(sp.getId()));
            return;
        }
        final java.util.Map<DateTime, Savepoint> spMap = new HashMap<>();
        for (final Savepoint sp : savepoints) {
            // Built from all savepoints, not just candidates, so bucket representatives are chosen
            // over the whole history. When creation times collide, the first savepoint wins. Every
            // candidate with that creation time still gets the same winner date, because lookups
            // go by creation time.
            spMap.putIfAbsent(sp.getCreated(), sp);
        }
        // A backup object without a repository is treated as not incremental-with-full.
        final boolean hasFullInc = bo.getRepository() != null && bo.getRepository().isIncrementalWithFullBackup();
        // Latest schedule retention date per bucket representative, keyed by its creation time.
        final java.util.Map<DateTime, DateTime> winnerDates = computeWinnerDates(job, spMap, hasFullInc);
        for (final Savepoint sp : candidates) {
            // A candidate that is not a bucket representative finds no date here.
            final DateTime scheduleDate = winnerDates.get(sp.getCreated());
            // Savepoints with a schedule date are protected until that date; the rest are kept forever.
            final Savepoint.PROTECTED_POLICY targetPolicy = scheduleDate != null
                                                            ? Savepoint.PROTECTED_POLICY.PROTECT_UNTIL
                                                            : Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
            plan.targets.add(new RetentionTarget(sp.getId(), targetPolicy, scheduleDate));
        }
    }

    /** A schedule applies only when it has custom retention settings and a bucketable retention type
     *  (WEEKLY/MONTHLY/YEARLY/PERIODIC). */
    private static boolean hasApplicableSchedule(final com.company.product.services.job.management.core.model.Job job) {
        final java.util.List<com.company.product.services.job.management.core.model.JobScheduleProperties> schedules = job.getJobSchedules();
        if (schedules == null) {
            return false;
        }
        for (final com.company.product.services.job.management.core.model.JobScheduleProperties schedule : schedules) {
            if (schedule.hasCustomRetentionSettingInfo() && toBucketUnit(schedule.getScheduleRetentionType()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the only schedule-retention Job that covers the backup object, or {@code null} if none or more than one does.
     */
    private static com.company.product.services.job.management.core.model.Job resolveOwningJob(final String vid,
                                                                                               final java.util.List<com.company.product.services.job.management.core.model.Job> scheduleRetentionJobs) {
        com.company.product.services.job.management.core.model.Job found = null;
        for (final com.company.product.services.job.management.core.model.Job job : scheduleRetentionJobs) {
            final java.util.List<JobObject> objects = job.getObjects();
            // A job with no object list never owns the backup object.
            final boolean owns = objects != null && objects.stream().anyMatch(jo -> vid.equals(jo.getTargetVid()));
            if (owns) {
                if (found != null) {
                    // Once a second owner is found, the result is null no matter how many jobs
                    // remain.
                    return null; // ambiguous owner
                }
                found = job;
            }
        }
        return found;
    }

    private java.util.Map<DateTime, DateTime> computeWinnerDates(final com.company.product.services.job.management.core.model.Job job,
                                                                 final java.util.Map<DateTime, Savepoint> spMap,
                                                                 final boolean hasFullInc) {
        final java.util.Map<DateTime, DateTime> winnerDates = new HashMap<>();
        final java.util.List<com.company.product.services.job.management.core.model.JobScheduleProperties> schedules = job.getJobSchedules();
        if (schedules == null) {
            return winnerDates;
        }
        for (final com.company.product.services.job.management.core.model.JobScheduleProperties schedule : schedules) {
            // Uses the same filter as hasApplicableSchedule. Passing that check still does not
            // guarantee that any date is produced.
            if (!schedule.hasCustomRetentionSettingInfo()) {
                continue;
            }
            final SavepointRetentionMigrateService.BucketUnit unit = toBucketUnit(schedule.getScheduleRetentionType());
            if (unit == null) {
                continue;
            }
            final java.util.List<DateTime> representatives = savepointRetentionMigrateService.findBucketRepresentatives(spMap, hasFullInc, unit);
            for (final DateTime created : representatives) {
                final DateTime date = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(created,
                                                                                                       schedule.getCustomKeepSavepointType(),
                                                                                                       schedule.getCustomKeepSavepointCount());
                // A schedule that yields no date adds nothing. A candidate with no date from any
                // schedule becomes KEEP_FOREVER.
                if (date == null) {
                    continue;
                }
                // Keeps the latest date when several schedules pick the same representative. For
                // example, a weekly schedule may give created+4 weeks and a monthly one created+12
                // months; created+12 months is kept.
                winnerDates.merge(created, date, (existing, candidate) -> candidate.isAfter(existing) ? candidate : existing);
            }
        }
        return winnerDates;
    }

    /**
     * Only these four types map to a bucket unit. Null and every other type return null, and both
     * hasApplicableSchedule and computeWinnerDates then ignore that schedule.
     */
    private static SavepointRetentionMigrateService.BucketUnit toBucketUnit(final com.company.product.services.job.management.core.scheduling.JobScheduleConstants.ScheduleRetentionType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case WEEKLY:
                return SavepointRetentionMigrateService.BucketUnit.WEEKS;
            case MONTHLY:
                return SavepointRetentionMigrateService.BucketUnit.MONTHS;
            case YEARLY:
                return SavepointRetentionMigrateService.BucketUnit.YEARS;
            case PERIODIC:
                return SavepointRetentionMigrateService.BucketUnit.DAYS;
            default:
                return null;
        }
    }

    // Applies one planned (savepoint -> target policy/date) under the retention lock, with the same divergence reporting as
    // manual retention. With preserveExplicit the savepoint is re-checked fresh and only changed while it still follows the
    // legacy job retention.
    private void applyOne(final RetentionTarget target, final boolean preserveExplicit, final SavepointRetentionResult result) {
        final Long id = target.savepointId;
        LockContainer lock = null;
        Savepoint sp = null;
        ManageSavepointOperation.RetentionRepositoryTarget repositoryTarget = null;
        // A one-element array, because the lambda can only capture effectively final locals. The
        // catch block reads it to tell divergence reporting whether the repository was already
        // physically written before the failure.
        final boolean[] physicalWritten = new boolean[]{ false };
        // Created before the try so the catch always has a snapshot to pass. If the failure comes
        // before preImage.set, the snapshot passed on is the one built here.
        final ManageSavepointOperation.RetentionSnapshot preImage = new ManageSavepointOperation.RetentionSnapshot();
        try {
            sp = gr.get(Savepoint.class, id);
            // Savepoints that are gone or pending removal are skipped before any lock is taken.
            if (sp == null || sp.isNotFound() || sp.isPendingRemoval()) {
                result.addSkipped(id);
                return;
            }
            // Resolved before locking because the lock is taken on this repository target. It is
            // copied to a final local so the lambda below can use it.
            repositoryTarget = manageSavepointOperation.resolveRetentionRepository(sp);
            final ManageSavepointOperation.RetentionRepositoryTarget lockedTarget = repositoryTarget;
            // No lock retry, so a savepoint locked elsewhere does not stall the bulk run.
            lock = manageSavepointOperation.lockForRetention(sp, repositoryTarget, LockRetryPolicy.ZERO);
            // From here on, any exception is caught below and recorded as a failure of this
            // savepoint alone. The loop in recalculate then moves on to the next target.
            LockUtils.assertLocked(lock);
            // Array holder, for the same lambda-capture reason as physicalWritten.
            final boolean[] skipped = new boolean[]{ false };
            // Re-check and apply in one transaction, so preImage is captured from the row that was just checked.
            gr.writeInNew(() -> {
                final Savepoint fresh = gr.get(Savepoint.class, id);
                if (fresh == null || fresh.isNotFound() || fresh.isPendingRemoval()
                    || (preserveExplicit && !isLegacyJobRetention(fresh))) {
                    // Missing, pending-removal or no longer legacy: skipped, not a failure.
                    skipped[0] = true;
                    return;
                }
                // Savepoints with an immutable expiry are not moved to PROTECT_UNTIL.
                if (target.policy == Savepoint.PROTECTED_POLICY.PROTECT_UNTIL && fresh.getImmutableExpired() != null) {
                    skipped[0] = true;
                    return;
                }
                // Captured only after every skip check has passed. A skipped savepoint never gets
                // a pre-image, and a failure inside applyRetention reports against the row state
                // that was checked.
                preImage.set(fresh);
                // The callback records that the repository was physically written, for divergence reporting.
                manageSavepointOperation.applyRetention(fresh,
                                                        target.policy,
                                                        target.scheduleDate,
                                                        lockedTarget,
                                                        () -> physicalWritten[0] = true);
            });
            // Read after writeInNew returns, so the outcome reflects the transaction that ran.
            if (skipped[0]) {
                result.addSkipped(id);
            } else {
                result.addUpdated(id);
            }
        } catch (Throwable t) {
            // sp and repositoryTarget are still null when the failure happened before they were
            // assigned.
            final String reason = manageSavepointOperation.reportRetentionDivergence(sp,
                                                                                     repositoryTarget,
                                                                                     preImage,
                                                                                     physicalWritten[0],
                                                                                     Utils.getDescription(t));
            result.addFailed(id, reason);
            alerter.l7warn("services.backup.recalc.savepoint.retention.failed", String.valueOf(id), String.valueOf(reason));
        } finally {
            // lock stays null when the failure came before locking, so there is nothing to
            // release.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    // Plan produced in the read phase: the savepoints to apply (with their target policy/date) and those to skip outright.
    private static final class RecalcPlan {
        private final List<RetentionTarget> targets = new ArrayList<>();
        private final List<Long> skipped = new ArrayList<>();
    }

    /**
     * Immutable planning result for one savepoint, read later in applyOne.
     */
    private static final class RetentionTarget {
        private final Long savepointId;
        private final Savepoint.PROTECTED_POLICY policy;
        // Non-null only for PROTECT_UNTIL targets; applied via ManageSavepointOperation.applyRetention.
        private final DateTime scheduleDate;

        private RetentionTarget(final Long savepointId, final Savepoint.PROTECTED_POLICY policy, final DateTime scheduleDate) {
            this.savepointId = savepointId;
            this.policy = policy;
            this.scheduleDate = scheduleDate;
        }
    }
}
