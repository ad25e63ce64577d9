package com.company.product.services.backup.core.operation;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.BulkSavepointRetentionAbortedException;
import com.company.product.services.backup.core.exception.FatalBulkSavepointRetentionException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionSystemException;

@Component("ManageSavepointOperation")
public class ManageSavepointOperation extends AbstractRepositoryOperation {

  protected static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Manage savepoint operation");

  /** Number of savepoints processed per chunk of a bulk retention run. */
  protected static final int BULK_RETENTION_CHUNK_SIZE = 1000;

  /**
   * Bounded lock retry for the single-savepoint edit path, so that short-lived contention on the
   * locked hierarchy does not fail the edit immediately. The bulk path locks without retry.
   */
  private static final LockRetryPolicy RETENTION_EDIT_LOCK_RETRY =
      new LockRetryPolicy(3, 2000, null);

  /**
   * Updates savepoint info in the DB and, when the retention changed, pushes the recomputed
   * metadata to the physical location. The edit runs under the retention lock set; if the
   * physical metadata was already written when a later step fails, the divergence is reported.
   */
  public void updateSavepointInfo(
      UpdateSavepointInfoRequest updateSavepointInfoRequest) throws BackupServiceException {
    Long spId = updateSavepointInfoRequest.getSavepointId();
    LockContainer lc = null;
    Savepoint sp = null;
    RetentionRepositoryTarget target = null;
    // One-element array so the lambda can set the flag. It is read in the catch block to decide
    // whether the failure left storage and DB diverged.
    boolean[] physicalWritten = {false};
    RetentionSnapshot preImage = new RetentionSnapshot();
    try {
      sp = gr.get(Savepoint.class, spId);
      if (sp == null) {
        throw new BackupServiceException(Lang.get("common.no.item"));
      }
      alerter.l7info(
          "services.backup.update.savepoint.start",
          new Object[] {
            String.valueOf(sp),
            String.valueOf(spId),
            updateSavepointInfoRequest.getProtectedPolicy(),
            String.valueOf(updateSavepointInfoRequest.getExpired()),
            String.valueOf(updateSavepointInfoRequest.getDescription())
          });

      // Resolve the parent and physical repository first, then lock the hierarchy
      // (transporter host, repositories, backup object, savepoint) before touching metadata.
      target = resolveRetentionRepository(sp);
      // Effectively final copy of target for use inside the lambda.
      RetentionRepositoryTarget lockedTarget = target;
      lc = lockForRetention(sp, target, RETENTION_EDIT_LOCK_RETRY);
      LockUtils.assertLocked(lc);

      gr.writeInNew(
          () -> {
            // Re-read inside the new transaction after the locks are held, so the comparison below
            // sees the current row, not the one read before locking.
            Savepoint fresh = gr.get(Savepoint.class, spId);
            if (fresh == null) {
              throw new BackupServiceException(Lang.get("common.no.item"));
            }
            // Only policy and expiration trigger the physical write and the attach check; a
            // description-only edit touches only the DB row.
            if (fresh.getProtectedPolicy() != updateSavepointInfoRequest.getProtectedPolicy()
                || !Objects.equals(
                    fresh.getExpirationDate(), updateSavepointInfoRequest.getExpired())) {
              assertRetentionRepositoryAttached(fresh, lockedTarget);
              // Recompute the physical metadata for the changed properties and write it.
              byte[] savepointMetadata =
                  savepointService.editSavepointMetadata(
                      new EditSavepointMetadataRequest(fresh)
                          .setProtectedPolicy(updateSavepointInfoRequest.getProtectedPolicy())
                          .setExpired(updateSavepointInfoRequest.getExpired())
                          .setUseJobRetention(
                              updateSavepointInfoRequest.getProtectedPolicy()
                                  == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION));
              // With null metadata nothing is written physically, but the DB row below is still
              // updated.
              if (savepointMetadata != null) {
                // Capture the pre-image before touching physical metadata so the divergence
                // message can report the value that remained.
                preImage.set(fresh);
                savepointService.updateSavepointMetadata(fresh, savepointMetadata);
                // Set only after updateSavepointMetadata returns; if that call throws, no
                // divergence is reported.
                physicalWritten[0] = true;
                fresh.setMetadata(new String(savepointMetadata, StandardCharsets.UTF_8));
              }
            }
            fresh
                .setProtectedPolicy(updateSavepointInfoRequest.getProtectedPolicy())
                .setDescription(updateSavepointInfoRequest.getDescription())
                .setExpirationDate(updateSavepointInfoRequest.getExpired());
            fresh.setUseJobRetention(
                updateSavepointInfoRequest.getProtectedPolicy()
                    == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);

            Savepoint saved = gr.save(fresh);
            alerter.l7info(
                "services.savepoint.update.database.savepoint.metadata",
                new Object[] {saved.toString()});
          });
    } catch (Throwable t) {
      String reason = Utils.getDescription(t);
      String divergence =
          reportRetentionDivergence(sp, target, preImage, physicalWritten[0], reason);
      // reportRetentionDivergence returns the reason unchanged when nothing was written
      // physically, so a different string means a divergence.
      if (!Objects.equals(divergence, reason)) {
        BackupServiceException diverged = new BackupServiceException(divergence);
        // The original failure is kept as suppressed so its stack is not lost.
        diverged.addSuppressed(t);
        throw diverged;
      }
      if (t instanceof BackupServiceException) {
        throw (BackupServiceException) t;
      }
      throw new BackupServiceException(t);
    } finally {
      // lc stays null when resolving or locking threw before it was assigned.
      if (lc != null) {
        lockService.unlock(lc);
      }
    }
  }

  /**
   * Applies a retention (protection/expiration) update to the savepoint IDs carried by the
   * request, chunk by chunk, and returns the per-savepoint results.
   *
   * <p>Per-item failures are recorded in the result; fatal failures abort the run with a
   * {@link BulkSavepointRetentionAbortedException} carrying the partial result and the IDs that
   * were not attempted. A stop request skips all remaining IDs.</p>
   */
  public SavepointRetentionResult applyBulkSavepointRetention(
      BulkSavepointRetentionRequest request) throws BackupServiceException {
    SavepointRetentionResult result = new SavepointRetentionResult();
    // A null request or an empty ID list returns an empty result without calling the progress
    // callback.
    if (request == null || CollectionUtils.isNullOrEmpty(request.getSavepointIds())) {
      return result;
    }
    List<Long> savepointIds = request.getSavepointIds();
    // Checked before any work so an oversized request changes nothing; skipSizeLimit bypasses it.
    // At the chunk size of 1000, 10000 IDs make 10 chunks.
    if (!request.isSkipSizeLimit() && savepointIds.size() > 10000) {
      throw new BackupServiceException(
          Lang.get(
              "services.backup.bulk.savepoint.retention.too.many",
              new Object[] {String.valueOf(10000)}));
    }
    // Declared outside the try so the catch-all can report the unattempted tail.
    int from = 0;
    boolean stopTailAccounted = false;
    try {
      // For example, 2500 IDs run as [0,1000), [1000,2000) and [2000,2500); from keeps the start
      // of the current chunk for the abort report.
      for (; from < savepointIds.size(); from += BULK_RETENTION_CHUNK_SIZE) {
        int to = Math.min(from + BULK_RETENTION_CHUNK_SIZE, savepointIds.size());
        if (request.isStopRequested()) {
          // Cooperative stop: all not-yet-processed IDs are reported as skipped.
          savepointIds.subList(from, savepointIds.size()).forEach(result::addSkipped);
          // Prevents the catch below from reporting the same tail as unattempted after it was
          // already recorded as skipped.
          stopTailAccounted = true;
          reportProgress(request, result);
          break;
        }
        applyRetentionChunk(savepointIds, from, to, request, result);
      }
      return result;
    } catch (BulkSavepointRetentionAbortedException e) {
      // Already carries the right partial result and unattempted IDs.
      throw e;
    } catch (Throwable t) {
      // Escape outside a chunk's own handling: everything from the current chunk on is
      // unattempted, unless the stop branch already reported the tail as skipped.
      throw new BulkSavepointRetentionAbortedException(
          Utils.getDescription(t),
          t,
          result,
          stopTailAccounted
              ? null
              : new ArrayList<>(savepointIds.subList(from, savepointIds.size())));
    }
  }

  /**
   * Applies one chunk of bulk-retention items: loads the savepoints, reports deleted ones as
   * skipped, resolves their repositories and processes the items. Any unexpected failure aborts
   * the run with the IDs of this chunk and later ones that have no outcome yet.
   */
  private void applyRetentionChunk(
      List<Long> savepointIds,
      int from,
      int to,
      BulkSavepointRetentionRequest request,
      SavepointRetentionResult result)
      throws BulkSavepointRetentionAbortedException {
    // IDs whose outcome (updated / skipped / failed) has already been recorded.
    Set<Long> accounted = new HashSet<>();
    try {
      List<Savepoint> loadedSavepoints = loadSavepoints(savepointIds.subList(from, to));
      // Deleted IDs are recorded before any per-item work, so an abort later in the chunk does not
      // report them as unattempted.
      reportDeletedAsSkipped(savepointIds.subList(from, to), loadedSavepoints, result, accounted);
      reportProgress(request, result);
      Map<Long, RetentionRepositoryTarget> retentionTargets = resolveRetentionRepositories(loadedSavepoints);

      applyRetentionToChunkItems(
          loadedSavepoints, retentionTargets, savepointIds, from, request, result, accounted);
    } catch (BulkSavepointRetentionAbortedException e) {
      throw e;
    } catch (Throwable t) {
      // Every ID from this chunk on that has no recorded outcome is unattempted.
      throw new BulkSavepointRetentionAbortedException(
          Utils.getDescription(t),
          t,
          result,
          unattemptedFrom(savepointIds, from, accounted));
    }
  }

  /**
   * Per-item retention pass for one chunk: locks the savepoint's hierarchy, re-reads the
   * savepoint in a new transaction and writes the new retention, recording the outcome in
   * {@code result} and {@code accounted}. A fatal repository result, a director failure or a
   * tripped escalation aborts the chunk with {@link FatalBulkSavepointRetentionException}.
   */
  private void applyRetentionToChunkItems(
      List<Savepoint> loadedSavepoints,
      Map<Long, RetentionRepositoryTarget> retentionTargets,
      List<Long> savepointIds,
      int from,
      BulkSavepointRetentionRequest request,
      SavepointRetentionResult result,
      Set<Long> accounted)
      throws FatalBulkSavepointRetentionException {
    for (Savepoint sp : loadedSavepoints) {
      Long id = sp.getId();
      // The stop flag is checked before each item as well as between chunks. Items not reached are
      // reported as skipped, not unattempted.
      if (request.isStopRequested() || sp.isNotFound() || sp.isPendingRemoval()) {
        result.addSkipped(id);
        accounted.add(id);
        reportProgress(request, result);
        continue;
      }
      RetentionRepositoryTarget target = retentionTargets.get(id);
      LockContainer perItemLc = null;
      REPOSITORY_RESULT fatalRepositoryResult = null;
      Throwable fatalCause = null;
      boolean directorFailureDetected = false;
      boolean escalated = false;
      // Set once the physical metadata of this item was written, so a later failure is
      // reported as a divergence.
      boolean[] physicalWritten = {false};
      // Captured from the chunk-loaded entity so a failure before the fresh read still has
      // something to describe; replaced with the fresh values before the physical write.
      RetentionSnapshot preImage = RetentionSnapshot.of(sp);
      try {
        // No retry in bulk mode: a contended lock fails this item instead of stalling the whole
        // run.
        perItemLc = lockForRetention(sp, target, LockRetryPolicy.ZERO);
        LockUtils.assertLocked(perItemLc);
        boolean[] skipped = new boolean[1];
        gr.writeInNew(
            () -> {
              Savepoint fresh = gr.get(Savepoint.class, id);
              // Deletion or pending removal between the chunk load and the lock is reported as
              // skipped, not failed.
              if (fresh == null || fresh.isNotFound() || fresh.isPendingRemoval()) {
                skipped[0] = true;
                return;
              }
              // Resolved per savepoint, because a keep period counts from each savepoint's own
              // creation.
              DateTime expired = resolveExpiration(fresh, request);
              assertRetentionApplicable(fresh, request.getProtectedPolicy(), expired, target);
              // Re-capture the pre-image on the fresh entity before the physical write.
              preImage.set(fresh);
              applyRetention(
                  fresh,
                  request.getProtectedPolicy(),
                  expired,
                  target,
                  () -> {
                    // Runs after the physical write and before the DB save, so from here on any
                    // failure, including the save, is reported as a divergence between storage and
                    // the DB row. Escalation successes are counted per physical repository.
                    physicalWritten[0] = true;
                    if (request.getEscalationTracker() != null) {
                      request
                          .getEscalationTracker()
                          .recordSuccess(
                              repositoryIdOf(target == null ? null : target.physical),
                              sp.getBackupObjectSavepointId(),
                              id);
                    }
                  });
            });
        if (skipped[0]) {
          result.addSkipped(id);
        } else {
          result.addUpdated(id);
        }
        accounted.add(id);
      } catch (Throwable t) {
        // If the physical metadata already changed, the reason names the divergence.
        String reason = reportRetentionDivergence(sp, target, preImage, physicalWritten[0], Utils.getDescription(t));
        result.addFailed(id, reason);
        accounted.add(id);
        alerter.l7warn(
            "services.backup.bulk.savepoint.retention.failed",
            new Object[] {savepointLogId(sp), reason});
        // Classify the failure here; the abort itself happens after the locks are released.
        fatalRepositoryResult = fatalResultOf(t, request);
        directorFailureDetected = request.isAbortOnDirectorFailure() && isDirectorFailure(t);
        escalated = recordEscalation(t, request, target, sp, id);
        fatalCause = t;
      } finally {
        if (perItemLc != null) {
          lockService.unlock(perItemLc);
        }
      }
      // The abort is thrown only after the finally block has released this item's locks, so later
      // work and the caller never wait on them; the catch block only classifies the failure.
      if (fatalRepositoryResult != null
          || directorFailureDetected
          || escalated) {
        try {
          reportProgress(request, result);
        } catch (Throwable t) {
          // A progress failure must not mask the fatal failure.
          alerter.error(t);
        }
        throw new FatalBulkSavepointRetentionException(
            Utils.getDescription(fatalCause),
            fatalCause,
            (fatalRepositoryResult == null && escalated)
                ? repositoryResultOf(fatalCause)
                : fatalRepositoryResult,
            id,
            repositoryIdOf(target == null ? null : target.parent),
            repositoryIdOf(target == null ? null : target.physical),
            result,
            unattemptedFrom(savepointIds, from, accounted));
      }
      reportProgress(request, result);
    }
  }

  /**
   * Passes the running result to the request's progress callback. Runtime failures of the
   * callback are logged and do not change the outcome of the run.
   */
  private void reportProgress(
      BulkSavepointRetentionRequest request, SavepointRetentionResult result) {
    try {
      // Only runtime exceptions are contained; an Error from the callback propagates.
      request.notifyProgress(result);
    } catch (RuntimeException e) {
      alerter.error(e);
    }
  }

  /**
   * Walks the cause chain looking for a {@link SavepointServiceException} whose
   * {@link REPOSITORY_RESULT} the request treats as fatal. Returns that result, or {@code null}
   * when none is found.
   */
  private static REPOSITORY_RESULT fatalResultOf(Throwable failure,
                                                 BulkSavepointRetentionRequest request) {
    // Returns the first fatal result in breadth-first order, not necessarily the outermost one.
    for (Throwable t : causeChain(failure)) {
      if (t instanceof SavepointServiceException) {
        REPOSITORY_RESULT result = ((SavepointServiceException) t).getRepositoryResult();
        if (request.isFatal(result)) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Like {@link #fatalResultOf} but returns the first non-null repository result in the cause
   * chain, whether fatal or not.
   */
  private static REPOSITORY_RESULT repositoryResultOf(Throwable failure) {
    for (Throwable t : causeChain(failure)) {
      if (t instanceof SavepointServiceException) {
        REPOSITORY_RESULT result = ((SavepointServiceException) t).getRepositoryResult();
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Detects a failure of the director's own database access: a transaction that could not be
   * created, a data access resource failure, or an {@link SQLException} with a connection
   * exception SQLSTATE (class 08) anywhere in the cause chain.
   */
  private static boolean isDirectorFailure(Throwable failure) {
    for (Throwable t : causeChain(failure)) {
      if (t instanceof CannotCreateTransactionException
          || t instanceof DataAccessResourceFailureException) {
        return true;
      }
      if (t instanceof SQLException) {
        String state = ((SQLException) t).getSQLState();
        if (isConnectionState(state)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Whether the SQLSTATE belongs to class 08 (connection exception). */
  private static boolean isConnectionState(String sqlState) {
    // Matches any class 08 code, e.g. "08001" or "08S01"; a null state never matches.
    return sqlState != null && sqlState.startsWith("08");
  }

  /**
   * Records this per-item failure with the escalation tracker when the request escalates on its
   * repository result.
   *
   * @return {@code true} when the tracker reports that escalation tripped, {@code false}
   *     otherwise.
   */
  private static boolean recordEscalation(Throwable failure,
                                          BulkSavepointRetentionRequest request,
                                          RetentionRepositoryTarget target,
                                          Savepoint sp,
                                          Long id) {
    REPOSITORY_RESULT result = repositoryResultOf(failure);
    // The tracker is consulted only when the request escalates on this result, so it is never
    // called when no escalation applies.
    if (!request.isEscalating(result)) {
      return false;
    }
    return request.getEscalationTracker().recordFailure(
        repositoryIdOf(target == null ? null : target.physical),
        result,
        sp.getBackupObjectSavepointId(),
        id);
  }

  /**
   * Flattens a throwable cause chain into a list, guarded against cycles by tracking seen
   * references. Besides {@code getCause()} it follows
   * {@code TransactionSystemException.getApplicationException()} and
   * {@code SQLException.getNextException()}.
   */
  private static List<Throwable> causeChain(Throwable failure) {
    // Breadth-first: the failure itself comes first, then its direct causes. The identity set
    // stops cycles even when exceptions override equals.
    List<Throwable> chain = new ArrayList<>();
    Deque<Throwable> pending = new ArrayDeque<>();
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    addIfPresent(pending, failure);
    while (!pending.isEmpty()) {
      Throwable t = pending.poll();
      if (!seen.add(t)) {
        continue;
      }
      chain.add(t);
      addIfPresent(pending, t.getCause());
      if (t instanceof TransactionSystemException) {
        addIfPresent(pending,
            ((TransactionSystemException) t).getApplicationException());
      }
      if (t instanceof SQLException) {
        addIfPresent(pending, ((SQLException) t).getNextException());
      }
    }
    return chain;
  }

  private static void addIfPresent(Deque<Throwable> pending, Throwable throwable) {
    if (throwable != null) {
      pending.add(throwable);
    }
  }

  private static Long repositoryIdOf(BackupRepository repository) {
    return repository == null ? null : repository.getId();
  }

  /**
   * Resolves the new expiration date for a single savepoint: {@code null} unless the policy is
   * PROTECT_UNTIL; otherwise the keep period counted from the savepoint's creation when one is
   * given, else the request's fixed expiration.
   */
  private static DateTime resolveExpiration(Savepoint savepoint,
                                            BulkSavepointRetentionRequest request) {
    if (request.getProtectedPolicy() != Savepoint.PROTECTED_POLICY.PROTECT_UNTIL) {
      return null;
    }
    // Both keep type and count are needed, and the non-null check keeps the unboxing of the count
    // from throwing. With only one of them set, the fixed expiration is used.
    if (request.getKeepType() != null && request.getKeepCount() != null) {
      return plusKeepPeriod(savepoint.getCreated(), request.getKeepCount(), request.getKeepType());
    }
    return request.getExpired();
  }

  private static DateTime plusKeepPeriod(DateTime base, int count,
                                         ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE type) {
    switch (type) {
      case DAYS:
        // Joda arithmetic clamps the day of month, so a 31st plus one month lands on the last day
        // of a shorter month.
        return base.plusDays(count);
      case WEEKS:
        return base.plusWeeks(count);
      case MONTHS:
        return base.plusMonths(count);
      case YEARS:
        return base.plusYears(count);
      default:
        // A keep type without a case here fails the item rather than falling back to a date.
        throw new IllegalArgumentException("Unsupported keep period type: " + type);
    }
  }

  /**
   * Per-item precondition. Throws {@link SavepointServiceException} when job retention is
   * requested for a savepoint that does not follow it, or when the new expiration would end
   * before the immutability period.
   */
  private void assertRetentionApplicable(Savepoint savepoint,
                                         Savepoint.PROTECTED_POLICY protectedPolicy,
                                         DateTime expired,
                                         RetentionRepositoryTarget target)
      throws SavepointServiceException {
    if (protectedPolicy == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION
        && !savepoint.followsJobRetention()) {
      throw new SavepointServiceException(
          Lang.get("services.backup.bulk.savepoint.retention.job.retention.not.applicable"));
    }
    assertImmutabilityRespected(protectedPolicy, expired, resolveImmutabilityFloor(savepoint, target));
  }

  private DateTime resolveImmutabilityFloor(Savepoint savepoint,
                                            RetentionRepositoryTarget target) {
    // Uses the repository clock when the physical repository supports object lock; otherwise
    // the savepoint's stored immutability date.
    if (savepoint == null || savepoint.getImmutableExpired() == null) {
      // With no stored immutability date there is no floor, even on an object-lock repository.
      return null;
    }
    BackupRepository physical = target == null ? null : target.physical;
    // The repository clock is read only when object lock is supported; if it returns null, the
    // stored date is used.
    DateTime transporterTime = physical != null && physical.isImmutableObjectLockSupported()
        ? repositoryService.getRepositoryClock(physical)
        : null;
    if (transporterTime == null) {
      return savepoint.getImmutableExpired();
    }
    return savepointService.getImmutableExpiredDate(savepoint, transporterTime);
  }

  private static void assertImmutabilityRespected(Savepoint.PROTECTED_POLICY protectedPolicy,
                                                  DateTime expired,
                                                  DateTime immutabilityFloor)
      throws SavepointServiceException {
    // Only PROTECT_UNTIL is checked. A null expiration passes, and an expiration equal to the
    // floor passes because isBefore is strict.
    if (protectedPolicy == Savepoint.PROTECTED_POLICY.PROTECT_UNTIL
        && immutabilityFloor != null
        && expired != null
        && expired.isBefore(immutabilityFloor)) {
      throw new SavepointServiceException(
          Lang.get("services.backup.bulk.savepoint.retention.immutable"));
    }
  }

  /**
   * Persists the new retention on the savepoint and, when it changed, first writes the
   * recomputed metadata to physical storage. A failure of the physical write leaves the DB
   * unchanged; a failure after it is reported by {@link #reportRetentionDivergence} in the
   * callers. Callers are responsible for locking.
   *
   * @return whether the retention changed
   */
  boolean applyRetention(Savepoint savepoint,
                         Savepoint.PROTECTED_POLICY protectedPolicy,
                         DateTime expired,
                         RetentionRepositoryTarget lockedTarget) throws Exception {
    return applyRetention(savepoint, protectedPolicy, expired, lockedTarget, null);
  }

  /**
   * As {@link #applyRetention(Savepoint, Savepoint.PROTECTED_POLICY, DateTime,
   * RetentionRepositoryTarget)}, plus an {@code onPhysicalWrite} hook that runs right after the
   * physical write and before the DB save. It is not called when the retention is unchanged.
   */
  boolean applyRetention(Savepoint savepoint,
                         Savepoint.PROTECTED_POLICY protectedPolicy,
                         DateTime expired,
                         RetentionRepositoryTarget lockedTarget,
                         Runnable onPhysicalWrite) throws Exception {
    // Physical metadata first, then the DB row.
    boolean written = retentionChanges(savepoint, protectedPolicy, expired);
    // The DB save below runs even when nothing changed; only the physical write and attach check
    // depend on a change.
    if (written) {
      assertRetentionRepositoryAttached(savepoint, lockedTarget);
      storeRetentionToPhysicalMetadata(savepoint, protectedPolicy, expired);
      if (onPhysicalWrite != null) {
        onPhysicalWrite.run();
      }
    }
    savepoint
        .setProtectedPolicy(protectedPolicy)
        .setExpirationDate(expired);
    // The flag is derived from the policy rather than taken from the request, so it cannot
    // disagree with it.
    savepoint.setUseJobRetention(
        protectedPolicy == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION);
    gr.save(savepoint);
    return written;
  }

  /**
   * Whether applying the requested retention would change the protected policy, the expiration
   * date or the {@code useJobRetention} flag.
   */
  private static boolean retentionChanges(Savepoint savepoint,
                                          Savepoint.PROTECTED_POLICY protectedPolicy,
                                          DateTime expired) {
    boolean targetUseJobRetention = protectedPolicy == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION;
    // A null stored useJobRetention flag always counts as a change.
    return savepoint.getProtectedPolicy() != protectedPolicy
        || !Objects.equals(savepoint.getExpirationDate(), expired)
        || !Boolean.valueOf(targetUseJobRetention).equals(savepoint.getUseJobRetention());
  }

  /**
   * Recomputes the metadata for the target retention, writes it to physical storage and mirrors
   * it into the in-memory savepoint. No-op when the retention is unchanged.
   */
  private void storeRetentionToPhysicalMetadata(Savepoint savepoint,
                                                Savepoint.PROTECTED_POLICY protectedPolicy,
                                                DateTime expired) throws Exception {
    if (!retentionChanges(savepoint, protectedPolicy, expired)) {
      return;
    }
    byte[] savepointMetadata = savepointService.editSavepointMetadataChecked(
        new EditSavepointMetadataRequest(savepoint)
            .setProtectedPolicy(protectedPolicy)
            .setExpired(expired)
            .setUseJobRetention(protectedPolicy == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION));
    savepointService.updateSavepointMetadata(savepoint, savepointMetadata);
    // Mirrors the written metadata into the entity so the DB save stores what physical storage now
    // holds.
    savepoint.setMetadata(new String(savepointMetadata, StandardCharsets.UTF_8));
  }

  /**
   * Resolves the {@link RetentionRepositoryTarget} for every loaded savepoint, loading the
   * referenced backup objects in one call.
   */
  private Map<Long, RetentionRepositoryTarget> resolveRetentionRepositories(List<Savepoint> savepoints) {
    // A set, so savepoints that share a backup object trigger a single load of it.
    Set<Long> backupObjectIds = savepoints.stream()
        .map(Savepoint::getBackupObjectSavepointId)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    Map<Long, BackupObject> backupObjects = new HashMap<>();
    if (!backupObjectIds.isEmpty()) {
      // Backup objects missing from the load leave their savepoints UNRESOLVED.
      List<BackupObject> loaded = gr.get(BackupObject.class, new ArrayList<>(backupObjectIds));
      if (loaded != null) {
        loaded.forEach(bo -> backupObjects.put(bo.getId(), bo));
      }
    }
    Map<Long, RetentionRepositoryTarget> targets = new HashMap<>();
    for (Savepoint sp : savepoints) {
      Long backupObjectId = sp.getBackupObjectSavepointId();
      targets.put(sp.getId(),
          classifyRetentionRepository(sp, backupObjectId == null ? null : backupObjects.get(backupObjectId)));
    }
    return targets;
  }

  /** Resolves the retention target of a single savepoint, loading its backup object. */
  RetentionRepositoryTarget resolveRetentionRepository(Savepoint savepoint) {
    Long backupObjectId = savepoint.getBackupObjectSavepointId();
    return classifyRetentionRepository(savepoint,
        backupObjectId == null ? null : gr.get(BackupObject.class, backupObjectId));
  }

  private RetentionRepositoryTarget classifyRetentionRepository(Savepoint savepoint, BackupObject backupObject) {
    // NOT_APPLICABLE lets the edit proceed with no physical write target check, while UNRESOLVED
    // makes assertRetentionRepositoryAttached fail.
    if (savepoint.getBackupObjectSavepointId() == null) {
      // No backup object: there is no physical repository to write to.
      return RetentionRepositoryTarget.NOT_APPLICABLE;
    }
    if (backupObject == null) {
      return RetentionRepositoryTarget.UNRESOLVED;
    }
    if (backupObject.getRepository() == null) {
      return RetentionRepositoryTarget.NOT_APPLICABLE;
    }
    BackupRepository parent = gr.reattach(backupObject.getRepository());
    if (parent == null) {
      return RetentionRepositoryTarget.UNRESOLVED;
    }
    // For a non-federated repository the parent itself holds the data, so it is both parent and
    // physical.
    if (!parent.isFederatedRepository()) {
      return RetentionRepositoryTarget.of(backupObject, parent, parent);
    }
    // For a federated parent the member repository recorded on the savepoint is the physical one.
    Long memberId = savepoint.getActualRepositoryId();
    if (memberId == null) {
      return RetentionRepositoryTarget.UNRESOLVED;
    }
    BackupRepository member = gr.get(BackupRepository.class, memberId);
    return member == null
        ? RetentionRepositoryTarget.UNRESOLVED
        : RetentionRepositoryTarget.of(backupObject, parent, member);
  }

  /**
   * Routing-only snapshot used for target-switch detection before hierarchy locks are acquired and
   * again after those locks are held.
   */
  static final class RetentionRepositoryTarget {
    private static final RetentionRepositoryTarget NOT_APPLICABLE =
        new RetentionRepositoryTarget(null, null, null, false);
    private static final RetentionRepositoryTarget UNRESOLVED =
        new RetentionRepositoryTarget(null, null, null, true);

    private final BackupObject backupObject;
    private final BackupRepository parent;
    private final BackupRepository physical;
    private final boolean unresolved;

    private RetentionRepositoryTarget(BackupObject backupObject,
                                      BackupRepository parent,
                                      BackupRepository physical,
                                      boolean unresolved) {
      this.backupObject = backupObject;
      this.parent = parent;
      this.physical = physical;
      this.unresolved = unresolved;
    }

    private static RetentionRepositoryTarget of(BackupObject backupObject,
                                                BackupRepository parent,
                                                BackupRepository physical) {
      return new RetentionRepositoryTarget(backupObject, parent, physical, false);
    }
  }

  /**
   * Builds the lock set for retention metadata editing: shared EDIT locks on the transporter
   * host, parent repository, physical repository (when different) and backup object, followed
   * by an exclusive EDIT lock on the savepoint.
   */
  private static List<LockRequest> retentionLockRequests(Savepoint savepoint,
                                                         RetentionRepositoryTarget target) {
    List<LockRequest> requests = new ArrayList<>();
    // Without a resolved parent only the savepoint lock is taken.
    if (target != null && target.parent != null) {
      // The transporter host is taken from the physical repository, since that is where the
      // metadata is written.
      TransporterHost transporterHost = target.physical != null ? target.physical.getTransporterHost() : null;
      if (transporterHost != null) {
        requests.add(LockRequest.shared(transporterHost, DEFAULT_LOCK_OWNER, true,
            LockingConstants.LOCK_REASON.EDIT));
      }
      requests.add(LockRequest.shared(target.parent, DEFAULT_LOCK_OWNER, true,
          LockingConstants.LOCK_REASON.EDIT));
      // Skipped when physical and parent are the same repository, so it is not locked twice.
      if (target.physical != null && !Objects.equals(target.physical.getId(), target.parent.getId())) {
        requests.add(LockRequest.shared(target.physical, DEFAULT_LOCK_OWNER, true,
            LockingConstants.LOCK_REASON.EDIT));
      }
      if (target.backupObject != null) {
        requests.add(LockRequest.shared(target.backupObject, DEFAULT_LOCK_OWNER, true,
            LockingConstants.LOCK_REASON.EDIT));
      }
    }
    // Requests are built in hierarchy order, host first and savepoint last; only the savepoint is
    // locked exclusively.
    requests.add(LockRequest.exclusive(savepoint, DEFAULT_LOCK_OWNER, true, true,
        LockingConstants.LOCK_REASON.EDIT));
    return requests;
  }

  /** Acquires the retention lock set with the given retry policy. */
  LockContainer lockForRetention(Savepoint savepoint, RetentionRepositoryTarget target,
                                 LockRetryPolicy retryPolicy) {
    return lockService.lock(retentionLockRequests(savepoint, target), retryPolicy);
  }

  /**
   * Re-resolves the routing target after the hierarchy locks are held and compares it to the
   * locked snapshot by the identifiers of its hierarchy nodes. Fails when the target changed or
   * is unresolved, and when the physical repository is missing or not attached.
   */
  private void assertRetentionRepositoryAttached(Savepoint savepoint,
                                                 RetentionRepositoryTarget lockedTarget)
      throws BackupServiceException {
    // Re-resolved after the hierarchy locks are held. If the savepoint moved to another backup
    // object, parent, member or transporter host in the meantime, the held locks do not cover the
    // new target and the edit must not proceed.
    RetentionRepositoryTarget current = resolveRetentionRepository(savepoint);
    if (!sameLockedResources(lockedTarget, current)) {
      throw new BackupServiceException(Lang.get(
          "services.backup.savepoint.retention.repo.changed", savepointLogId(savepoint)));
    }
    // Two matching UNRESOLVED targets pass the identity check above, so they are rejected here.
    if (current.unresolved) {
      throw new BackupServiceException(Lang.get(
          "services.backup.savepoint.retention.repo.unresolved", savepointLogId(savepoint)));
    }
    // NOT_APPLICABLE targets carry no physical repository and pass without an attach check.
    if (current.physical == null) {
      // No physical repository, so there is no attached state to verify.
      return;
    }
    BackupRepository physical = gr.get(BackupRepository.class, current.physical.getId());
    if (physical == null) {
      throw new BackupServiceException(Lang.get(
          "services.backup.savepoint.retention.repo.unresolved", savepointLogId(savepoint)));
    }
    // A missing state info or a null attached flag is treated as detached.
    if (physical.getStateInfo() != null && Boolean.TRUE.equals(physical.getStateInfo().getAttached())) {
      return;
    }
    throw new BackupRepositoryDetachedException(Lang.get(
        "services.backup.savepoint.retention.repo.detached",
        physical.getName()));
  }

  private static boolean sameLockedResources(RetentionRepositoryTarget locked,
                                             RetentionRepositoryTarget current) {
    // Ids are compared rather than instances, because re-resolving returns newly loaded objects.
    return locked != null
        && current != null
        && locked.unresolved == current.unresolved
        && Objects.equals(identifierOf(locked.backupObject), identifierOf(current.backupObject))
        && Objects.equals(identifierOf(locked.parent), identifierOf(current.parent))
        && Objects.equals(identifierOf(locked.physical), identifierOf(current.physical))
        && Objects.equals(transporterIdentifierOf(locked), transporterIdentifierOf(current));
  }

  private static Long identifierOf(Identifiable entity) {
    return entity == null ? null : entity.getId();
  }

  private static Long transporterIdentifierOf(RetentionRepositoryTarget target) {
    if (target == null || target.physical == null) {
      return null;
    }
    return identifierOf(target.physical.getTransporterHost());
  }

  /**
   * Loads all savepoints in the chunk in a single {@code gr.get(Savepoint.class, ids)} call.
   * Missing savepoints are absent from the result; an empty list is returned when nothing was
   * loaded.
   */
  private List<Savepoint> loadSavepoints(List<Long> ids) {
    List<Savepoint> savepoints = gr.get(Savepoint.class, ids);
    return savepoints != null ? savepoints : Collections.emptyList();
  }

  /**
   * Reports requested savepoint IDs absent from the loaded chunk as skipped and marks them as
   * accounted for.
   */
  private static void reportDeletedAsSkipped(List<Long> requestedIds,
                                             List<Savepoint> loaded,
                                             SavepointRetentionResult result,
                                             Set<Long> accounted) {
    Set<Long> loadedIds = loaded.stream().map(Savepoint::getId).collect(Collectors.toSet());
    // A missing ID listed twice is reported as skipped twice.
    requestedIds.stream()
        .filter(spId -> !loadedIds.contains(spId))
        .forEach(spId -> {
          result.addSkipped(spId);
          accounted.add(spId);
        });
  }

  /**
   * IDs from {@code from} onwards that have no recorded outcome yet. Items already accounted for
   * are left out so they are not delivered again.
   */
  private static List<Long> unattemptedFrom(List<Long> savepointIds, int from, Set<Long> accounted) {
    // For example, from=2000 over 2500 IDs with 3 outcomes already recorded yields 497 IDs.
    return savepointIds.subList(from, savepointIds.size()).stream()
        .filter(spId -> !accounted.contains(spId))
        .collect(Collectors.toList());
  }

  /**
   * Reports a divergence between physical metadata and the DB row. When the physical metadata
   * was already written, logs an {@code l7error} naming the savepoint, the physical repository
   * and the retained pre-image, and returns a localized divergence reason. Otherwise returns
   * {@code reason} unchanged.
   */
  String reportRetentionDivergence(Savepoint savepoint,
                                   RetentionRepositoryTarget target,
                                   RetentionSnapshot preImage,
                                   boolean physicalWritten,
                                   String reason) {
    if (!physicalWritten) {
      return reason;
    }
    BackupRepository physical = target == null ? null : target.physical;
    alerter.l7error(
        "services.backup.savepoint.retention.diverged",
        new Object[] {
          savepointLogId(savepoint),
          String.valueOf(physical == null ? null : physical.getName()),
          preImage.describe(),
          String.valueOf(reason)
        });
    return Lang.get("services.backup.savepoint.retention.diverged.reason", String.valueOf(reason));
  }

  /** The retention fields captured before a physical write, reported on divergence. */
  static final class RetentionSnapshot {
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    private DateTime expirationDate;

    static RetentionSnapshot of(Savepoint savepoint) {
      RetentionSnapshot snapshot = new RetentionSnapshot();
      snapshot.set(savepoint);
      return snapshot;
    }

    /** Captures the retention fields of the savepoint; ignores {@code null}. */
    void set(Savepoint savepoint) {
      if (savepoint != null) {
        this.protectedPolicy = savepoint.getProtectedPolicy();
        this.expirationDate = savepoint.getExpirationDate();
      }
    }

    private String describe() {
      // The expiration is appended only when set, e.g. "PROTECT_UNTIL (…)" or just the policy.
      return protectedPolicy + (expirationDate == null ? "" : " (" + expirationDate + ")");
    }
  }

  /** Stable per-savepoint identifier (id + uuid) for log fields; never the savepoint name. */
  private static String savepointLogId(Savepoint savepoint) {
    // Keeps log fields non-null when the savepoint could not be loaded.
    if (savepoint == null) {
      return "null";
    }
    return "id=" + savepoint.getId() + ", uuid=" + savepoint.getUuid();
  }
}
