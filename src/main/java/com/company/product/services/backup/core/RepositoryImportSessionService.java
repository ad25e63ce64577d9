package com.company.product.services.backup.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.BulkSavepointRetentionAbortedException;
import com.company.product.services.backup.core.exception.FatalBulkSavepointRetentionException;
import com.company.product.services.backup.core.model.KeepForeverProgress;
import com.company.product.services.backup.core.model.RepositoryImportSessionContext;
import com.company.product.services.backup.core.operation.AbstractRepositoryOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Drives the interactive import of an existing backup repository: the repository is opened in
 * approval-pending mode and refreshed asynchronously; once the user has decided how expired savepoints are
 * handled, the repository is released to normal operation. Cancelled, failed or abandoned sessions remove
 * the repository again.
 */
@Service
public class RepositoryImportSessionService implements TenantLifecycleAware {
    /** EphemeralData source for import sessions. */
    public static final String SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE =
            "BACKUP_REPOSITORY_IMPORT_SERVICE";

    /** Ephemeral session TTL in minutes. */
    private static final int SESSION_TTL_MINUTES = 1;
    /** Maximum age of the last client heartbeat for the session to be kept alive. */
    private static final int HEARTBEAT_TOLERANCE_SECONDS = 45;
    /** How long tenantDisable waits for a running keep-forever apply to stop. */
    private static final int APPLY_STOP_TIMEOUT_SECONDS = 60;

    /** Largest number of expired savepoints that is handled under the exclusive finalization lock. */
    private static final int LOCKED_TAIL_MAX = 64;
    /**
     * Keep-forever passes in which every attemptable expired savepoint is offered; later passes only retry
     * owed ones.
     */
    private static final int MAX_UNLOCKED_PASSES = 3;
    /** Pass budget of the unlocked keep-forever phase; the locked finalization phase allows two passes more. */
    private static final int MAX_LOCKED_PASSES = 5;

    /** Repository results after which retrying the apply cannot succeed; they abort the bulk retention. */
    private static final java.util.Set<REPOSITORY_RESULT> SYSTEMIC_REPOSITORY_RESULTS = java.util.Collections
            .unmodifiableSet(java.util.EnumSet.of(REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE,
                    REPOSITORY_RESULT.PATH_NOT_EXIST,
                    REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION,
                    REPOSITORY_RESULT.SHARE_UNREACHABLE,
                    REPOSITORY_RESULT.SHARE_INCORRECT_CREDENTIALS,
                    REPOSITORY_RESULT.INCORRECT_ENCRYPTION_PASSWORD,
                    REPOSITORY_RESULT.REPO_NOT_EXIST,
                    REPOSITORY_RESULT.REPO_IN_USE,
                    REPOSITORY_RESULT.REPO_IN_OTHER_TENANT,
                    REPOSITORY_RESULT.REPO_SHIFTED,
                    REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS,
                    REPOSITORY_RESULT.NO_FREE_SPACE,
                    REPOSITORY_RESULT.NAS_INSUFFICIENT_RESOURCES,
                    REPOSITORY_RESULT.HPE_CONNECTION_UNAVAILABLE,
                    REPOSITORY_RESULT.HPE_CATALYST_STORE_NOT_EXIST,
                    REPOSITORY_RESULT.WORM_NOT_SUPPORTED,
                    REPOSITORY_RESULT.RETENTION_LOCK_NOT_SUPPORTED));

    /** Per-repository failures that the escalation tracker may escalate to systemic ones. */
    private static final java.util.Set<REPOSITORY_RESULT> ESCALATING_REPOSITORY_RESULTS = java.util.Collections
            .unmodifiableSet(java.util.EnumSet.of(REPOSITORY_RESULT.REPO_CORRUPTED));

    /** Owner of the exclusive finalization lock. */
    private static final com.company.product.services.util.lock.model.LockOwner APPLY_LOCK_OWNER =
            com.company.product.services.util.lock.model.LockOwner.create("Repository import session");
    /** Retry policy of the shared session lock taken after the refresh has finished. */
    private static final com.company.product.services.util.lock.model.LockRetryPolicy SESSION_LOCK_RETRY =
            new com.company.product.services.util.lock.model.LockRetryPolicy(5, 2000, null);

    /** Retry policy of the exclusive finalization lock; the stop listener ends the wait early. */
    private static com.company.product.services.util.lock.model.LockRetryPolicy finalizeLockRetry(
            StopListener stopListener) {
        return new com.company.product.services.util.lock.model.LockRetryPolicy(3, 2000, stopListener);
    }

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private BackupRepositoryService repositoryService;

    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    /** Per-tenant control of the detached apply run (stop signal + in-flight accounting). */
    private final TenantLocal<ApplyRunControl> applyRunControls = new TenantLocal<ApplyRunControl>() {
        // The first access per tenant creates its control.
        @Override
        protected ApplyRunControl initialValue() {
            return new ApplyRunControl();
        }
    };

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) {
        // A fresh control is installed because stopRequested is never reset. Without this, applies
        // after a re-enable would be refused.
        this.applyRunControls.set(new ApplyRunControl());
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        // imports left approval-pending by a stop during their session can no longer be approved
        removeUnapprovedImports();
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) {
        // ask a running keep-forever apply to stop and wait a bounded time for it
        try {
            // This sets the stop flag for good. Later applies of this tenant are refused in
            // start(), and removable sessions are no longer prolonged.
            final boolean finished = this.applyRunControls.get().stopAndAwait(APPLY_STOP_TIMEOUT_SECONDS);
            if (!finished)
                alerter.l7info("services.backup.repo.import.apply.stop.timeout",
                        new Object[] { APPLY_STOP_TIMEOUT_SECONDS });
        }
        catch (final InterruptedException e) {
            // Restores the interrupt status that wait cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens the repository in approval-pending mode, registers the import session and starts the
     * follow-up refresh asynchronously; its result arrives in {@link #onRefreshFinished}.
     *
     * @param  request Open repository request (approval-pending mode is forced)
     * @return The started import session
     * @throws BackupServiceException If the repository could not be opened/attached
     */
    public RepositoryImportSessionContext begin(final OpenBackupRepositoryRequest request)
            throws BackupServiceException {
        // Approval-pending mode is forced whatever the caller set.
        request.setAwaitImportApproval(true);
        final BackupRepository br = this.backupService.open(request);
        final RepositoryImportSessionContext context = new RepositoryImportSessionContext()
                .setSessionUuid(UUID.randomUUID().toString()).setRepositoryId(br.getId());
        // The created-id list starts with the opened repository; release works from this list.
        context.getCreatedRepositoryIds().add(br.getId());

        // transporter-node lock before registration; failing to get it is not fatal
        acquireSessionLock(context, br, LockRetryPolicy.ZERO);
        // If registration or starting the refresh throws, the node lock taken above is released,
        // the session is failed with its repository removed, and the exception rethrown.
        try {
            // The TTL is one minute; shouldProlong decides at each expiry whether the session is
            // kept. Removal for any reason leads to handleSessionRemoved.
            this.ephemeralDataService.store(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE, context.getSessionUuid(),
                    context, SESSION_TTL_MINUTES, new EphemeralCallback() {
                        @Override
                        public boolean shouldProlong(final Object object) {
                            return shouldKeepSession((RepositoryImportSessionContext) object);
                        }

                        @Override
                        public void onAfterRemove(final Object object) {
                            // covers TTL expiry and explicit removal
                            handleSessionRemoved((RepositoryImportSessionContext) object);
                        }
                    });

            this.alerter.l7info("services.backup.repo.import.session.started",
                    new Object[] { context.getSessionUuid(), String.valueOf(br) });

            // follow-up refresh; BackupService reports completion through onRefreshFinished
            final AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
            attachRequest.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            // The callback holds this context object, and the refresh outcome is applied to it.
            attachRequest.setCallback((success, throwable) -> onRefreshFinished(context, success, throwable));
            this.backupService.attach(attachRequest);
            return context;
        }
        catch (final Throwable t) {
            releaseSessionLock(context);
            failAndRemove(context, com.company.product.utils.Utils.getDescription(t));
            throw t;
        }
    }

    /**
     * Acquires the shared transporter-node lock for the session. Non-fatal: any failure only raises a
     * warning or error alert and leaves the session without the lock.
     */
    private void acquireSessionLock(final RepositoryImportSessionContext context, final BackupRepository br,
            final LockRetryPolicy retryPolicy) {
        try {
            // removed sessions and sessions already holding the lock need no lock
            synchronized (context.getLOCK()) {
                if (context.isSessionRemoved() || context.getTransporterLockUuid() != null)
                    return;
            }
            final TransporterHost th = br == null ? null : br.getTransporterHostDesired();
            if (th == null)
                return;

            // The lock call runs outside the context monitor because it may wait under the retry
            // policy. That is why the session state is checked again after it returns.
            final LockContainer lock = this.lockService.lock(java.util.List.of(LockRequest.shared(
                    th, com.company.product.services.util.lock.model.LockOwner.create(br), false,
                    LockingConstants.LOCK_REASON.ADD_EXISTING_REPOSITORY)), retryPolicy);
            // A container that is not fully granted or holds no lock is given back. The session
            // continues without a lock.
            if (lock == null || !lock.areAllGranted() || lock.getLocks().isEmpty()) {
                this.lockService.unlock(lock);
                this.alerter.l7warn("services.backup.repo.import.node.lock.failed",
                        new Object[] { context.getSessionUuid(), String.valueOf(th) });
                return;
            }

            // Only one request was sent, so the first lock is the session's.
            final LockResult granted = lock.getLocks().get(0);
            // the session could have been removed or locked meanwhile: re-check atomically and release
            // the lock instead of storing it
            final boolean kept;
            synchronized (context.getLOCK()) {
                kept = !context.isSessionRemoved() && context.getTransporterLockUuid() == null;
                if (kept)
                    context.setTransporterLockUuid(granted.getUuid());
            }
            if (!kept) {
                this.lockService.unlock(lock);
                return;
            }
        }
        catch (final Throwable t) {
            // Any failure is only alerted, and the caller continues without the lock.
            this.alerter.error(t);
        }
    }

    /**
     * Releases the transporter-node lock if still held (best-effort). The lock uuid is cleared atomically
     * under {@link RepositoryImportSessionContext#getLOCK()} so the lock is released at most once.
     */
    private void releaseSessionLock(final RepositoryImportSessionContext context) {
        final String uuid;
        // The uuid is read and cleared in one critical section, and unlock runs outside the
        // monitor.
        synchronized (context.getLOCK()) {
            uuid = context.getTransporterLockUuid();
            context.setTransporterLockUuid(null);
        }
        if (uuid == null)
            return;
        try {
            this.lockService.unlock(uuid);
        }
        catch (final Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Invoked when the session is removed from the ephemeral storage: flags the session as removed,
     * releases its lock and continues with the heartbeat-lost cancellation.
     */
    private void handleSessionRemoved(final RepositoryImportSessionContext context) {
        // The removed flag is set before the lock is released. An acquireSessionLock still waiting
        // for its lock then sees the flag at its re-check and gives the lock back instead of
        // storing it on a removed session.
        synchronized (context.getLOCK()) {
            context.setSessionRemoved(true);
        }
        releaseSessionLock(context);
        handleHeartbeatLost(context);
    }

    /**
     * Returns the current session state and prolongs its TTL (client heartbeat).
     *
     * @param  sessionUuid Session identifier
     * @return Session state, null if the session is unknown
     */
    public RepositoryImportSessionContext getStateAndProlong(final String sessionUuid) {
        // getAndProlong extends the TTL. touch records the heartbeat that the 45-second tolerance
        // checks are made against.
        final RepositoryImportSessionContext context = (RepositoryImportSessionContext) this.ephemeralDataService
                .getAndProlong(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE, sessionUuid);
        if (context == null)
            return null;
        synchronized (context.getLOCK()) {
            context.touch();
        }
        return context;
    }

    /**
     * Progress of the repository's refresh as persisted on the repository record. Null when the record
     * cannot be read.
     */
    public Integer getRefreshProgress(final Long repositoryId) {
        try {
            // A missing state info or a failed read also yields null.
            return (Integer) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final BackupRepository br = RepositoryImportSessionService.this.gr
                            .get(BackupRepository.class, repositoryId);
                    return br == null ? null : (T) br.getStateInfo().getProgress();
                }
            });
        }
        catch (final Throwable t) {
            return null;
        }
    }

    /**
     * User finalizes the import. With {@code KEEP_FOREVER} the expired savepoints are pinned in a background
     * task before the repositories are released; any other choice releases them right away.
     *
     * @param  sessionUuid Session identifier
     * @param  action      User choice for expired recovery points
     */
    public void complete(final String sessionUuid,
            final ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION action) throws BackupServiceException {
        // A plain get is used, so completing does not count as a heartbeat.
        final RepositoryImportSessionContext context = (RepositoryImportSessionContext) this.ephemeralDataService
                .get(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE, sessionUuid);
        if (context == null)
            throw new BackupServiceException(
                    Lang.get("services.backup.repo.import.session.unknown", new Object[] { sessionUuid }));

        final int expiredCount;
        synchronized (context.getLOCK()) {
            // Terminal or cancelled sessions are ignored silently, while an unfinished refresh is
            // rejected.
            if (context.isTerminal() || context.isCancelled())
                return;
            if (!context.isRefreshFinished())
                throw new BackupServiceException(
                        Lang.get("services.backup.repo.import.session.not.ready", new Object[] { sessionUuid }));

            // only a fresh decision (AWAITING_CONFIRMATION) or a retry (APPLY_FAILED) is accepted
            if (ApiConstants.REPOSITORY_IMPORT_STATE.AWAITING_CONFIRMATION != context.getState()
                    && ApiConstants.REPOSITORY_IMPORT_STATE.APPLY_FAILED != context.getState())
                return;

            // The switch to APPLYING happens in the same critical section as the state check. A
            // repeated complete() then sees APPLYING and returns without queueing a second apply.
            context.setCommitted(true);
            context.setErrorMessage(null);
            context.setAlert(null, null);
            // Clears the progress of an earlier failed attempt.
            context.resetApplyProgress();
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.APPLYING);
            context.setChosenAction(action);
            expiredCount = context.getExpiredSavepointCount();
        }
        this.alerter.l7info("services.backup.repo.import.user.choice",
                new Object[] { sessionUuid, String.valueOf(action), expiredCount });

        // Other choices release in the request thread without the finalization lock. A failed
        // release leaves APPLY_FAILED, which can be retried.
        if (ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION.KEEP_FOREVER != action) {
            repairInaccessibleRepositories(releaseRepositories(context));
            return;
        }

        // Without a current user the task runs as the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createCurrent();
        if (!accountInfo.hasUser())
            accountInfo = BasicAccountInfo.createSystem();

        // The control is resolved in the request thread and handed to the task, so the task uses
        // this tenant's control.
        final ApplyRunControl runControl = this.applyRunControls.get();
        try {
            // the apply runs as a detached task, not in the request thread
            this.taskExecutorService.queue(Lang.get("services.backup.repo.import.task.keep.forever",
                    new Object[] {}), accountInfo, factory -> applyKeepForever(context, runControl));
        }
        catch (final Throwable t) {
            this.alerter.error(t);
            // A failed queueing leaves APPLY_FAILED, so the user can retry.
            markApplyFailed(context, com.company.product.utils.Utils.getDescription(t));
        }
    }

    /**
     * User cancels the import: the repository record created by the session is removed.
     *
     * @param  sessionUuid Session identifier
     */
    public void cancel(final String sessionUuid) {
        // A plain get is used, so cancelling does not prolong the session.
        final RepositoryImportSessionContext context = (RepositoryImportSessionContext) this.ephemeralDataService
                .get(SOURCE_BACKUP_REPOSITORY_IMPORT_SERVICE, sessionUuid);
        if (context == null)
            // unknown or already finished: nothing to do
            return;

        // refresh already done -> cancelled immediately; refresh still running -> marked, the
        // cancellation is finished by onRefreshFinished
        doCancel(context, "services.backup.repo.import.session.cancelled", false);
    }

    /**
     * Removes all imported repositories still waiting for import approval. Best-effort: the failure of one
     * repository does not stop removal of the remaining ones.
     */
    public void removeUnapprovedImports() {
        final List<BackupRepository> pending;
        try {
            // A failing listing ends the sweep; failures of single repositories do not.
            pending = this.repositoryService.getImportApprovalPending();
        } catch (final Throwable t) {
            this.alerter.error(t);
            return;
        }
        for (final BackupRepository br : pending)
            removeUnapprovedRepository(br.getId());
    }

    /** Removes a single unapproved import repository after re-reading it and re-checking its approval state. */
    private void removeUnapprovedRepository(final Long repositoryId) {
        try {
            // Re-read so that repositories approved since the listing are kept.
            final BackupRepository br = loadRepository(repositoryId);
            if (br == null || !br.isImportApprovalPending())
                // removed in the meantime or already approved
                return;

            this.alerter.l7info("services.backup.repo.import.unapproved.removed", new Object[] { String.valueOf(br) });
            removeRepository(repositoryId);
        } catch (final Throwable t) {
            this.alerter.error(t);
        }
    }

    /** Follow-up refresh finished (success or failure). */
    void onRefreshFinished(final RepositoryImportSessionContext context, final boolean success,
            final Throwable throwable) {
        try {
            // The early check skips counting and locking for a finished session. It is repeated
            // below because the state can change meanwhile.
            synchronized (context.getLOCK()) {
                // refresh completing after a terminal state is a no-op
                if (context.isTerminal())
                    return;
            }
            collectCreatedRepositories(context);

            if (!success) {
                final String reason = throwable == null
                        ? Lang.get("services.backup.repo.import.refresh.failed.unknown", new Object[] {}) : com.company.product.utils.Utils
                                .getDescription(throwable);
                this.alerter.l7warn("services.backup.repo.import.refresh.failed",
                        new Object[] { context.getSessionUuid(), reason });
                // A refresh failure ends in FAILED and removes the created repository, unlike an
                // apply failure, which stays retryable.
                failWithRepositoryWording(context, throwable, reason);
                return;
            }

            final int expired = countExpiredSavepoints(context.getRepositoryId());
            this.alerter.l7info("services.backup.repo.import.refresh.finished",
                    new Object[] { context.getSessionUuid(), expired });
            // Here the lock is retried, whereas begin tried once. The call does nothing if a lock
            // is already held or the session was removed.
            acquireSessionLock(context, loadRepository(context.getRepositoryId()), SESSION_LOCK_RETRY);

            final boolean cancelled;
            synchronized (context.getLOCK()) {
                if (context.isTerminal())
                    return;
                context.setExpiredSavepointCount(expired);
                context.setRefreshFinished(true);
                // The cancel flag is read in the same critical section that sets refreshFinished.
                // doCancel reads refreshFinished in the same critical section that sets the flag.
                // So a cancel arriving before this block is finished here, and one arriving after
                // it removes the repository itself; no cancel is lost.
                cancelled = context.isCancelled();
                if (!cancelled) {
                    // without expired savepoints no user decision is needed
                    context.setState(expired == 0 ? ApiConstants.REPOSITORY_IMPORT_STATE.APPLYING
                            : ApiConstants.REPOSITORY_IMPORT_STATE.AWAITING_CONFIRMATION);
                    if (expired == 0)
                        context.setCommitted(true);
                }
            }
            // a cancel that arrived during the refresh is completed here
            if (cancelled) {
                finishCancellation(context);
                return;
            }
            if (expired == 0)
                autoApprove(context);
        } catch (final Throwable t) {
            this.alerter.error(t);
            failWithRepositoryWording(context, t, com.company.product.utils.Utils.getDescription(t));
        }
    }

    /**
     * Releases a session without expired savepoints. The count is re-checked under the finalization lock;
     * if savepoints have expired meanwhile, the session goes back to waiting for the user's decision.
     */
    private void autoApprove(final RepositoryImportSessionContext context) throws Exception {
        // Without a stop listener the wait runs its full retry policy, and a refusal always warns.
        final LockContainer lock = acquireFinalizationLock(context, null);
        if (lock == null) {
            // A refused lock here fails the session and removes the repository. In the
            // keep-forever path a refusal leaves APPLY_FAILED instead.
            failAndRemove(context, Lang.get("services.backup.repo.import.finalize.locked.reason", new Object[] {}));
            return;
        }
        List<Long> releasedIds = java.util.List.of();
        try {
            // Recounted under the lock, since savepoints may expire between the first count and
            // the lock.
            final int expired = countExpiredSavepoints(context.getRepositoryId());
            if (expired == 0) {
                // The return still runs the finally block: unlock first, then repair of the
                // released ids.
                releasedIds = releaseRepositories(context);
                return;
            }
            this.alerter.l7info("services.backup.repo.import.refresh.finished",
                    new Object[] { context.getSessionUuid(), expired });
            synchronized (context.getLOCK()) {
                if (context.isTerminal())
                    return;
                context.setExpiredSavepointCount(expired);
                context.setCommitted(false);
                context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.AWAITING_CONFIRMATION);
            }
        }
        finally {
            // Repair is queued only after the unlock. An empty id list queues nothing.
            this.lockService.unlock(lock);
            repairInaccessibleRepositories(releasedIds);
        }
    }

    /** Acquires the exclusive finalization lock on the repository; null if it was not granted. */
    private LockContainer acquireFinalizationLock(final RepositoryImportSessionContext context,
            final StopListener stopListener) throws Exception {
        final LockContainer lock = this.lockService.lock(java.util.List.of(
                LockRequest.exclusive(loadRepository(context.getRepositoryId()), APPLY_LOCK_OWNER, true,
                        LockingConstants.LOCK_REASON.APPLY_RETENTION)),
                finalizeLockRetry(stopListener));
        if (lock == null || !lock.areAllGranted()) {
            // no warning when the wait was ended by a stop request
            if (stopListener == null || !stopListener.isStopped())
                this.alerter.l7warn("services.backup.repo.import.finalize.locked",
                        new Object[] { context.getSessionUuid() });
            return null;
        }
        return lock;
    }

    /** Marks the session FAILED and removes the repositories it created. */
    private void failAndRemove(final RepositoryImportSessionContext context, final String reason) {
        failAndRemove(context, reason, null, null);
    }

    private void failAndRemove(final RepositoryImportSessionContext context, final String reason,
            final String alertTitle, final String alertDescription) {
        final boolean claimed;
        synchronized (context.getLOCK()) {
            // A terminal session is left as is, so a failure cannot overwrite COMPLETED or
            // CANCELLED.
            if (context.isTerminal())
                return;
            context.setErrorMessage(reason);
            context.setAlert(alertTitle, alertDescription);
            // Marking the refresh finished lets a later cancel complete at once instead of
            // deferring to onRefreshFinished.
            context.setRefreshFinished(true);
            // Only the caller for which claimRemoval returns true removes the repositories.
            // Failure and cancellation racing on one session therefore do not remove twice.
            claimed = context.claimRemoval();
        }
        releaseSessionLock(context);
        if (claimed)
            removeCreatedRepositories(context);
        // FAILED is set only after the lock release and the removal attempt, so the session stays
        // non-terminal while they run. A failed removal is only alerted and still ends in FAILED.
        synchronized (context.getLOCK()) {
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.FAILED);
        }
    }

    /**
     * Marks the session failed; when the failure carries a repository alert text, that text is used as the
     * reason and shown as alert, otherwise the technical reason is kept.
     */
    private void failWithRepositoryWording(final RepositoryImportSessionContext context, final Throwable throwable,
            final String technicalReason) {
        final String alertText = resolveRefreshAlertText(throwable);
        if (alertText == null)
            failAndRemove(context, technicalReason);
        else
            failAndRemove(context, alertText, Lang.get("services.backup.alert.title4", new Object[] {}), alertText);
    }

    /**
     * Extracts the repository alert text from a refresh failure, searching the cause chain from the
     * innermost cause outwards.
     */
    static String resolveRefreshAlertText(final Throwable throwable) {
        if (throwable == null)
            return null;
        // getThrowableList lists the outermost throwable first, so iterating from the end finds
        // the innermost match. For example, an outer exception with alert "a" wrapping a cause
        // with alert "b" yields "b".
        final java.util.List<Throwable> chain = org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(throwable);
        for (int i = chain.size() - 1; i >= 0; i--)
            if (chain.get(i) instanceof BackupServiceException
                    && ((BackupServiceException) chain.get(i)).getRepositoryAlertText() != null)
                return ((BackupServiceException) chain.get(i)).getRepositoryAlertText();
        return null;
    }

    // ------------------------------------------------------------------------
    // KEEP_FOREVER apply: pins the expired savepoints in bounded passes, re-collecting the live
    // expired set on every pass. Once the remainder is small enough, the last passes run under the
    // exclusive finalization lock and the repositories are released when nothing is expired anymore.
    // ------------------------------------------------------------------------

    void applyKeepForever(final RepositoryImportSessionContext context, final ApplyRunControl runControl) {
        // A stop already requested for the tenant refuses the run. finish() is not reached then,
        // matching start() not having counted it.
        if (!runControl.start()) {
            markApplyFailed(context, Lang.get("services.backup.repo.import.apply.stopped", new Object[] {}));
            return;
        }
        try {
            final KeepForeverProgress progress = new KeepForeverProgress();

            boolean tailReached = false;
            // The unlocked phase has up to five passes, and each one re-collects the live expired
            // set. Passes 1 to 3 offer every attemptable savepoint, pass 4 only owed retries, and
            // pass 5 only checks the count. For example, 1000 expired savepoints need at least 936
            // pins before the 64-point tail is reached.
            for (int pass = 1; pass <= MAX_LOCKED_PASSES; pass++) {
                if (stopRequested(context, runControl))
                    return;
                final List<Long> targets = collectExpiredSavepointIds(context.getRepositoryId());
                // The tail check comes before the last-pass break, so even pass 5 can still hand
                // over to the locked phase.
                if (targets.size() <= LOCKED_TAIL_MAX) {
                    tailReached = true;
                    break;
                }
                // the last pass only checks the remaining count
                if (pass > MAX_LOCKED_PASSES - 1)
                    break;
                final List<Long> attemptable = pass <= MAX_UNLOCKED_PASSES ? progress.attemptable(targets)
                        : progress.owedRetry(targets);
                // Nothing is left to offer while more than 64 remain. The loop ends without
                // reaching the tail, and the apply fails as incomplete.
                if (attemptable.isEmpty())
                    break;
                synchronized (context.getLOCK()) {
                    // Exposes the live remaining count to polling clients.
                    context.setExpiredSavepointCount(targets.size());
                }
                pinKeepForever(context, attemptable, progress, runControl);
            }
            // A stop arriving during the last pass is caught before the tail or incomplete
            // decision.
            if (stopRequested(context, runControl))
                return;
            if (!tailReached) {
                failIncomplete(context, progress);
                return;
            }
            finalizeKeepForever(context, progress, runControl);
        }
        catch (final FatalBulkSavepointRetentionException fatal) {
            // systemic failure: retrying within this apply cannot help
            this.alerter.error(fatal);
            // This catch must precede the Throwable catch so systemic failures get the
            // repository-specific handling.
            failSystemic(context, fatal);
        }
        catch (final Throwable t) {
            this.alerter.error(t);
            markApplyFailed(context, com.company.product.utils.Utils.getDescription(t));
        }
        finally {
            // Pairs with the successful start() above and wakes a waiting stopAndAwait.
            runControl.finish();
        }
    }

    /**
     * Marks the apply failed after a systemic failure; when the affected repository can be resolved, its
     * alert text is used and attached to the repository as an alert.
     */
    private void failSystemic(final RepositoryImportSessionContext context,
            final FatalBulkSavepointRetentionException fatal) {
        // without a repository result the abort was decided by the director, not by a repository
        final boolean director = fatal.getRepositoryResult() == null;
        // alertText stays null if resolving throws, so the plain reason is used below.
        String alertText = null;
        try {
            alertText = resolveSystemicAlertText(fatal);
            if (director)
                this.alerter.l7warn("services.backup.repo.import.apply.director",
                        new Object[] { context.getSessionUuid(), com.company.product.utils.Utils.getDescription(fatal) });
            else
                this.alerter.l7warn("services.backup.repo.import.apply.systemic",
                        new Object[] { context.getSessionUuid(), String.valueOf(fatal.getRepositoryResult()) });
            if (alertText != null)
                attachSystemicAlert(fatal, alertText);
        }
        catch (final Throwable t) {
            this.alerter.error(t);
        }
        finally {
            // Marking in finally guarantees the session leaves APPLYING even if resolving or
            // attaching the alert throws.
            if (alertText == null)
                markApplyFailed(context,
                        director ? Lang.get("services.backup.repo.import.apply.director.reason",
                                new Object[] { com.company.product.utils.Utils.getDescription(fatal) })
                                : com.company.product.utils.Utils.getDescription(fatal));
            else
                markApplyFailed(context,
                        Lang.get("services.backup.repo.import.apply.systemic.reason", new Object[] { alertText }),
                        Lang.get("services.backup.alert.title4", new Object[] {}), alertText);
        }
    }

    /**
     * Alert text of the repository the systemic failure was reported for (the physical repository,
     * otherwise the parent). Null when the repository or the result is unknown.
     */
    private String resolveSystemicAlertText(final FatalBulkSavepointRetentionException fatal)
            throws Exception {
        // The text prefers the physical repository, while attachSystemicAlert prefers the parent.
        final Long repositoryId = fatal.getPhysicalRepositoryId() != null ? fatal.getPhysicalRepositoryId()
                : fatal.getParentRepositoryId();
        if (repositoryId == null || fatal.getRepositoryResult() == null)
            return null;
        final BackupRepository physical = loadRepository(repositoryId);
        if (physical == null)
            return null;
        return AbstractRepositoryOperation.getRepositoryResponseAlertText(physical,
                new RepositoryCallResponse(fatal.getRepositoryResult(), false));
    }

    /** Attaches the systemic failure as an alert to the parent repository, otherwise to the physical one. */
    private void attachSystemicAlert(final FatalBulkSavepointRetentionException fatal, final String alertText)
            throws Exception {
        final Long repositoryId = fatal.getParentRepositoryId() != null ? fatal.getParentRepositoryId()
                : fatal.getPhysicalRepositoryId();
        if (repositoryId == null)
            return;
        final BackupRepository parent = loadRepository(repositoryId);
        if (parent == null)
            return;
        this.repositoryService.attachAlert(parent,
                new Alert(Long.valueOf(0), Lang.get("services.backup.alert.title4", new Object[] {}), alertText));
    }

    /** Applies Keep Forever to the given savepoints and records the outcome in the progress. */
    private void pinKeepForever(final RepositoryImportSessionContext context, final List<Long> targets,
            final KeepForeverProgress progress, final ApplyRunControl runControl) throws Exception {
        // progress counts the points pinned in earlier passes as done
        final int target = targets.size();
        final int alreadyPinned = progress.updatedCount();
        try {
            final SavepointRetentionResult result = this.backupService
                    .applyBulkSavepointRetention(new BulkSavepointRetentionRequest().setSavepointIds(targets)
                            .setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                            .setSkipSizeLimit(true).setShouldStop(runControl::isStopRequested)
                            .setFatalResults(SYSTEMIC_REPOSITORY_RESULTS)
                            .setAbortOnDirectorFailure(true)
                            .setEscalatingResults(ESCALATING_REPOSITORY_RESULTS).setEscalationTracker(progress)
                            .setOnProgress(running -> {
                                // Progress fields are written under the context monitor, like
                                // every other session field.
                                synchronized (context.getLOCK()) {
                                    context.setApplyProgress(alreadyPinned + running.getUpdated().size(),
                                            alreadyPinned + target);
                                }
                            }));
            progress.record(result, targets);
        }
        catch (BulkSavepointRetentionAbortedException aborted) {
            // keep what was already applied before the abort
            progress.recordPartial(aborted.getPartialResult());
            throw aborted;
        }
    }

    /**
     * Finishes the pinning under the exclusive finalization lock: re-collects the remaining expired set on
     * every pass and releases the repositories once it is empty.
     */
    private void finalizeKeepForever(final RepositoryImportSessionContext context,
            final KeepForeverProgress progress, final ApplyRunControl runControl) throws Exception {
        final LockContainer lock = acquireFinalizationLock(context, runControl::isStopRequested);
        if (lock == null) {
            // A refusal caused by a stop is reported as stopped; otherwise APPLY_FAILED with the
            // locked reason.
            if (stopRequested(context, runControl))
                return;
            markApplyFailed(context, Lang.get("services.backup.repo.import.finalize.locked.reason", new Object[] {}));
            return;
        }
        List<Long> releasedIds = java.util.List.of();
        try {
            // Attempt counts from the unlocked phase are cleared, so savepoints already offered
            // there can be offered again under the lock.
            progress.resetAttempts();
            // The locked phase allows seven passes. Passes 1 to 5 offer every attemptable
            // savepoint, pass 6 only owed retries, and pass 7 only checks whether the set is
            // empty.
            for (int pass = 1; pass <= MAX_LOCKED_PASSES + 2; pass++) {
                if (stopRequested(context, runControl))
                    return;
                final List<Long> remaining = collectExpiredSavepointIds(context.getRepositoryId());
                // The emptiness check precedes the last-pass break, so the final pass can still
                // release the repositories.
                if (remaining.isEmpty()) {
                    this.alerter.l7info("services.backup.repo.import.apply.finished",
                            new Object[] { context.getSessionUuid(), progress.updatedCount() });
                    releasedIds = releaseRepositories(context);
                    return;
                }
                // a grown remainder or the last pass ends the locked phase
                if (remaining.size() > LOCKED_TAIL_MAX || pass > MAX_LOCKED_PASSES + 1)
                    break;
                final List<Long> attemptable = pass <= MAX_LOCKED_PASSES ? progress.attemptable(remaining)
                        : progress.owedRetry(remaining);
                if (attemptable.isEmpty())
                    break;
                synchronized (context.getLOCK()) {
                    context.setExpiredSavepointCount(remaining.size());
                }
                pinKeepForever(context, attemptable, progress, runControl);
            }
            // Reached when the passes are used up or the phase broke off. The lock is held until
            // the finally block.
            failIncomplete(context, progress);
        }
        finally {
            this.lockService.unlock(lock);
            repairInaccessibleRepositories(releasedIds);
        }
    }

    /**
     * Marks the apply failed because expired savepoints remain, naming the failure reason of the first
     * failed savepoint if there is one.
     */
    private void failIncomplete(final RepositoryImportSessionContext context, final KeepForeverProgress progress)
            throws Exception {
        // Re-collected for the report; failures are counted only among savepoints still expired.
        final List<Long> stillExpired = collectExpiredSavepointIds(context.getRepositoryId());
        final List<Long> failed = progress.failedAmong(stillExpired);
        synchronized (context.getLOCK()) {
            context.setExpiredSavepointCount(stillExpired.size());
        }
        if (!failed.isEmpty()) {
            // String.valueOf renders a missing reason as text instead of throwing.
            final String reason = String.valueOf(progress.reasonFor(failed.get(0)));
            this.alerter.l7warn("services.backup.repo.import.apply.failed.points",
                    new Object[] { context.getSessionUuid(), failed.size(), progress.updatedCount(), reason });
            markApplyFailed(context,
                    Lang.get("services.backup.repo.import.apply.failed.points.reason", new Object[] { failed.size(), reason }));
            return;
        }
        this.alerter.l7warn("services.backup.repo.import.apply.not.converged",
                new Object[] { context.getSessionUuid(), progress.updatedCount(), stillExpired.size() });
        markApplyFailed(context, Lang.get("services.backup.repo.import.apply.not.converged.reason", new Object[] {}));
    }

    /** Checks the stop control and marks the apply stopped if a stop was requested. */
    private boolean stopRequested(final RepositoryImportSessionContext context, final ApplyRunControl runControl) {
        // An interrupted thread also counts as a stop request here.
        if (!runControl.isStopRequested())
            return false;
        markApplyFailed(context, Lang.get("services.backup.repo.import.apply.stopped", new Object[] {}));
        return true;
    }

    private void markApplyFailed(final RepositoryImportSessionContext context, final String reason) {
        markApplyFailed(context, reason, null, null);
    }

    private void markApplyFailed(final RepositoryImportSessionContext context, final String reason,
            final String alertTitle, final String alertDescription) {
        synchronized (context.getLOCK()) {
            if (context.isTerminal())
                return;
            context.setErrorMessage(reason);
            context.setAlert(alertTitle, alertDescription);
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.APPLY_FAILED);
            // APPLY_FAILED can be retried through complete()
            context.setCommitted(false);
        }
    }

    /**
     * Clears the approval-pending flag of all repositories created by the session and completes it.
     *
     * @return the released repository ids, empty if the release failed
     */
    private List<Long> releaseRepositories(final RepositoryImportSessionContext context) {
        final List<Long> ids;
        synchronized (context.getLOCK()) {
            // The ids are copied under the monitor, and the service call runs outside it.
            ids = new java.util.ArrayList<>(context.getCreatedRepositoryIds());
        }
        try {
            this.repositoryService.setImportApprovalPending(ids, false, context.getRepositoryId());
        }
        catch (final Throwable t) {
            this.alerter.error(t);
            this.alerter.l7warn("services.backup.repo.import.release.failed",
                    new Object[] { context.getSessionUuid(), String.valueOf(ids) });
            markApplyFailed(context, Lang.get("services.backup.repo.import.release.failed.reason",
                    new Object[] { ids.size() }));
            // The empty result tells callers the release failed, so no repair is queued.
            return java.util.List.of();
        }
        synchronized (context.getLOCK()) {
            // COMPLETED is set before the lock release. From here on, markApplyFailed and
            // failAndRemove do nothing.
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.COMPLETED);
        }
        releaseSessionLock(context);
        this.alerter.l7info("services.backup.repo.import.session.completed", new Object[] { context.getSessionUuid() });
        return ids;
    }

    /**
     * Queues an async refresh discovery for every released repository that is inaccessible. A repository
     * whose parent is queued as well is skipped, since the parent's discovery covers it.
     */
    private void repairInaccessibleRepositories(final List<Long> repositoryIds) {
        final List<BackupRepository> repositories = new java.util.ArrayList<>();
        final java.util.Set<Long> repositoryIdSet = new java.util.HashSet<Long>();
        // The first loop keeps only inaccessible repositories. A lookup failure skips just that
        // id.
        for (final Long repositoryId : repositoryIds) {
            try {
                final BackupRepository br = this.gr.get(BackupRepository.class, repositoryId);
                if (br != null && br.getStateInfo() != null
                        && Stateful.STATE.INACCESSIBLE.equals(br.getStateInfo().getState())) {
                    repositories.add(br);
                    repositoryIdSet.add(repositoryId);
                }
            }
            catch (final Throwable t) {
                this.alerter.error(t);
            }
        }
        for (final BackupRepository br : repositories) {
            try {
                final Long parentId = br.getFederatedRepositoryId();
                // Example: parent 10 and child 11 with federated id 10, both inaccessible, queue
                // only 10.
                if (parentId != null && !parentId.equals(br.getId()) && repositoryIdSet.contains(parentId))
                    continue;

                final DiscoverBackupRepositoryRequest request = new DiscoverBackupRepositoryRequest()
                        .setBr(br)
                        .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH)
                        .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
                // The discovery is asynchronous and silent, and it is not skipped when its lock is
                // busy.
                request.setAsync(true).setSkipOnLockFail(false).setSilent(true);
                this.backupService.discover(request);
                this.alerter.l7info("services.backup.repo.import.repair.queued",
                        new Object[] { String.valueOf(br.getId()) });
            }
            catch (final Throwable t) {
                this.alerter.error(t);
            }
        }
    }

    /** Keep-alive decision of the ephemeral storage for the session. */
    private boolean shouldKeepSession(final RepositoryImportSessionContext context) {
        synchronized (context.getLOCK()) {
            // Terminal sessions are not prolonged, so the TTL removes them.
            if (context.isTerminal())
                return false;
            // sessions that must not be removed are always kept
            if (!context.isRemovalAllowed())
                return true;
            // The 45-second tolerance fits within the one-minute TTL, and a tenant stop ends
            // prolongation.
            return context.isHeartbeatRecent(HEARTBEAT_TOLERANCE_SECONDS) && !this.applyRunControls.get().isStopRequested();
        }
    }

    /** Cancels the session after its heartbeat was lost. */
    private void handleHeartbeatLost(final RepositoryImportSessionContext context) {
        doCancel(context, "services.backup.repo.import.heartbeat.lost", true);
    }

    private void doCancel(final RepositoryImportSessionContext context, final String messageKey,
            final boolean requireStaleBeat) {
        final boolean removeNow;
        synchronized (context.getLOCK()) {
            // Sessions that must not be removed are never cancelled here.
            if (!context.isRemovalAllowed())
                return;
            // a heartbeat-lost cancel is skipped if a recent heartbeat arrived meanwhile
            if (requireStaleBeat && context.isHeartbeatRecent(HEARTBEAT_TOLERANCE_SECONDS))
                return;
            context.setCancelled(true);
            // remove now only if no refresh is running; otherwise onRefreshFinished finishes it
            removeNow = context.isRefreshFinished();
        }
        this.alerter.l7info(messageKey, new Object[] { context.getSessionUuid() });
        if (removeNow)
            finishCancellation(context);
    }

    /** Completes a cancellation: releases the lock, removes the repositories and marks the session CANCELLED. */
    private void finishCancellation(final RepositoryImportSessionContext context) {
        final boolean claimed;
        synchronized (context.getLOCK()) {
            claimed = context.claimRemoval();
        }
        // only whoever wins the removal claim removes the repositories
        releaseSessionLock(context);
        if (claimed)
            removeCreatedRepositories(context);
        synchronized (context.getLOCK()) {
            // CANCELLED is also set when another path holds the removal claim.
            context.setState(ApiConstants.REPOSITORY_IMPORT_STATE.CANCELLED);
        }
    }

    /** Hook for collecting further repositories created by the session; currently does nothing. */
    private void collectCreatedRepositories(final RepositoryImportSessionContext context) throws Exception {
    }

    /** Removes the repository record created by the session (best-effort). */
    private void removeCreatedRepositories(final RepositoryImportSessionContext context) {
        try {
            removeRepository(context.getRepositoryId());
        }
        catch (final Throwable t) {
            this.alerter.error(t);
            this.alerter.l7warn("services.backup.repo.import.cleanup.failed", new Object[] { context.getSessionUuid(),
                    String.valueOf(context.getRepositoryId()), com.company.product.utils.Utils.getDescription(t) });
        }
    }

    private void removeRepository(final Long repositoryId) throws Exception {
        final BackupRepository br = loadRepository(repositoryId);
        if (br == null)
            // already removed
            return;
        // synchronous removal of the record only; data on the storage is not destroyed
        final RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
                .setBackupRepository(br).setDestroy(false);
        // Removal is synchronous, so callers set the final state only after it ends.
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.USER);
        this.backupService.remove(request);
    }

    private BackupRepository loadRepository(final Long repositoryId) throws Exception {
        return (BackupRepository) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) RepositoryImportSessionService.this.gr.get(BackupRepository.class, repositoryId);
            }
        });
    }

    /**
     * Reference time for expiration: the repository's own time for repositories supporting immutable object
     * lock, the current system time otherwise.
     */
    private DateTime expirationReference(final BackupRepository br) throws Exception {
        // A null repository falls back to the system time.
        return br != null && br.isImmutableObjectLockSupported()
                ? this.repositoryService.getRepositoryTime(br) : DatetimeUtils.getCurrentDatetime();
    }

    private int countExpiredSavepoints(final Long repositoryId) throws Exception {
        return (Integer) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final BackupRepository br = RepositoryImportSessionService.this.gr
                        .get(BackupRepository.class, repositoryId);
                final long count = RepositoryImportSessionService.this.savepointDao.countExpiredSavepointsByRepository(
                        repositoryId, expirationReference(br));
                // Clamping keeps the cast from wrapping. For example, 3000000000 becomes
                // 2147483647 instead of a negative number.
                return (T) Integer.valueOf((int) Math.min(count, Integer.MAX_VALUE));
            }
        });
    }

    /** Ids of the repository's savepoints that are expired at the moment of the call. */
    private List<Long> collectExpiredSavepointIds(final Long repositoryId) throws Exception {
        return (List<Long>) this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final java.util.List<Long> ids = new java.util.ArrayList<Long>();
                final BackupRepository br = RepositoryImportSessionService.this.gr
                        .get(BackupRepository.class, repositoryId);
                final DateTime expirationDatetime = expirationReference(br);
                ids.addAll(RepositoryImportSessionService.this.savepointDao.getExpiredSavepointIdsByRepository(
                        repositoryId, expirationDatetime));
                return (T) ids;
            }
        });
    }

    /**
     * Stop control of the detached apply run: the apply checks the flag at pass boundaries, and
     * {@link #stopAndAwait} requests the stop and waits a bounded time for running applies to finish.
     */
    static class ApplyRunControl {
        /**
         * Both fields are guarded by this object's monitor.
         */
        private boolean stopRequested;
        private int running;

        /** Registers a running apply unless a stop has been requested. */
        synchronized boolean start() {
            // The stop flag is never reset within one instance.
            if (this.stopRequested)
                return false;
            this.running++;
            return true;
        }

        synchronized void finish() {
            // The guard keeps an unmatched finish from going negative.
            if (this.running > 0)
                this.running--;
            notifyAll();
        }

        /**
         * isInterrupted does not clear the flag, so repeated checks keep reporting the stop.
         */
        boolean isStopRequested() {
            // an interrupted thread counts as stop request
            if (Thread.currentThread().isInterrupted())
                return true;
            synchronized (this) {
                return this.stopRequested;
            }
        }

        /** @return true if all running applies have finished within the timeout */
        synchronized boolean stopAndAwait(final int timeoutSeconds) throws InterruptedException {
            this.stopRequested = true;
            // The multiplication is done in long, so a large second count cannot overflow int. For
            // example, 60 seconds puts the deadline 60000 ms ahead.
            final long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
            while (this.running > 0) {
                final long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0)
                    return false;
                // wait releases this monitor so finish() can decrement the count and notify. The
                // loop re-checks the count after every wakeup, including spurious ones, and
                // recomputes the time left. The remaining <= 0 check above is needed because
                // wait(0) would block without limit.
                wait(remaining);
            }
            return true;
        }
    }
}
