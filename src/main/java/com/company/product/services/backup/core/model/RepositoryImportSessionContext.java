/*
 * Mutable state of one repository import session, read and written from several threads. Progress
 * counters are volatile so readers see recent writes without locking, while the other fields,
 * including the removal claim, rely on callers synchronizing on the object returned by getLOCK.
 * Setters return this for chaining. Teardown is gated twice: isRemovalAllowed checks the committed
 * flag and the terminal state, and claimRemoval lets one caller through.
 */
package com.company.product.services.backup.core.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class RepositoryImportSessionContext {

    /**
     * Monitor exposed by getLOCK; this class never synchronizes on it itself, so callers take it
     * around compound checks and updates.
     */
    private final Object LOCK = new Object();

    private String sessionUuid;

    private Long repositoryId;
    /**
     * Final and handed out directly by getCreatedRepositoryIds, so callers append to this same
     * list rather than replacing it.
     */
    private final List<Long> createdRepositoryIds = new ArrayList<>();

    //store the outcome of the refresh
    private volatile int expiredSavepointCount;

    // Apply-phase progress (applied / target); the target only ever grows.
    private volatile int appliedSavepointCount;
    private volatile int targetSavepointCount;

    /**
     * isTerminal treats only COMPLETED, FAILED and CANCELLED as final, so a new session in this
     * state is not terminal.
     */
    private ApiConstants.REPOSITORY_IMPORT_STATE state = ApiConstants.REPOSITORY_IMPORT_STATE.REFRESHING; //initialising the state
    private String errorMessage;

    private String alertTitle;                  //a short title for banners or toasts (optional)
    private String alertDescription;

    /**
     * Unlike the counters these flags are not volatile, so cross-thread visibility depends on
     * callers synchronizing, for example on LOCK.
     */
    private boolean committed;
    private boolean cancelled;

    private boolean refreshFinished; //whether the refresh has completed

    // Set by claimRemoval so that at most one caller performs removal.
    private boolean removalClaimed;

    private ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION chosenAction;
    private String transporterLockUuid;
    private boolean sessionRemoved;

    /**
     * Set at construction, so a new session counts as recent until toleranceSeconds pass without a
     * touch.
     */
    private DateTime lastHeartbeat = DatetimeUtils.getCurrentDatetime();


    public Object getLOCK() {
        return LOCK;
    }

    /** A terminal session completed successfully, was cancelled, or failed. */
    public boolean isTerminal() {
        // Comparing enum constants with == is null-safe: a null state is simply not terminal.
        return ApiConstants.REPOSITORY_IMPORT_STATE.COMPLETED == state
                || ApiConstants.REPOSITORY_IMPORT_STATE.FAILED == state
                || ApiConstants.REPOSITORY_IMPORT_STATE.CANCELLED == state;
    }

    /** Whether this session may still be torn down: it is neither committed nor terminal. */
    public boolean isRemovalAllowed() {
        // Example: an uncommitted session in FAILED cannot be removed, while an uncommitted one in
        // REFRESHING can.
        return !committed && !isTerminal();
    }

    /**
     * Claims the right to perform removal/revert. Only the first caller wins; losers must not
     * perform removal. Call under LOCK.
     */
    public boolean claimRemoval() {
        // The check and the set below are not atomic on their own, which is why callers hold LOCK;
        // the claim is never released, so each instance grants it once.
        if (removalClaimed) {
            return false;
        }
        removalClaimed = true;
        return true;
    }

    public ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION getChosenAction() {
        return chosenAction;
    }

    public RepositoryImportSessionContext setChosenAction(ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION chosenAction) {
        this.chosenAction = chosenAction;
        return this;
    }

    public void touch() {
        lastHeartbeat = DatetimeUtils.getCurrentDatetime();
    }

    public boolean isHeartbeatRecent(int toleranceSeconds) {
        // True only when the last heartbeat is strictly after now minus the tolerance: with 30
        // seconds, a touch 29 seconds ago passes and one 31 seconds ago fails. A null heartbeat
        // counts as stale.
        return lastHeartbeat != null && lastHeartbeat.isAfter(DatetimeUtils.getCurrentDatetime().minusSeconds(toleranceSeconds));
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public RepositoryImportSessionContext setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public boolean isSessionRemoved() {
        return sessionRemoved;
    }

    public RepositoryImportSessionContext setSessionRemoved(boolean sessionRemoved) {
        this.sessionRemoved = sessionRemoved;
        return this;
    }

    public String getTransporterLockUuid() {
        return transporterLockUuid;
    }

    public RepositoryImportSessionContext setTransporterLockUuid(String transporterLockUuid) {
        this.transporterLockUuid = transporterLockUuid;
        return this;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public RepositoryImportSessionContext setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
        return this;
    }

    public List<Long> getCreatedRepositoryIds() {
        return createdRepositoryIds;
    }

    public int getExpiredSavepointCount() {
        return expiredSavepointCount;
    }

    public RepositoryImportSessionContext setExpiredSavepointCount(int expiredSavepointCount) {
        this.expiredSavepointCount = expiredSavepointCount;
        return this;
    }

    public int getAppliedSavepointCount() {
        return appliedSavepointCount;
    }

    public int getTargetSavepointCount() {
        return targetSavepointCount;
    }

    /** Sets applied progress and grows the target to at least the given value. */
    public RepositoryImportSessionContext setApplyProgress(int appliedSavepointCount, int targetSavepointCount) {
        // Applied is overwritten as given, even downward, while the target keeps the larger value.
        // Example: target 10, then setApplyProgress(4, 8) leaves target 10 and applied 4;
        // setApplyProgress(5, 12) raises the target to 12.
        this.appliedSavepointCount = appliedSavepointCount;
        this.targetSavepointCount = Math.max(this.targetSavepointCount, targetSavepointCount);
        return this;
    }

    /** Resets savepoint progress to zero. */
    public RepositoryImportSessionContext resetApplyProgress() {
        // The only method here that can lower targetSavepointCount.
        this.appliedSavepointCount = 0;
        this.targetSavepointCount = 0;
        return this;
    }

    public ApiConstants.REPOSITORY_IMPORT_STATE getState() {
        return state;
    }

    public RepositoryImportSessionContext setState(ApiConstants.REPOSITORY_IMPORT_STATE state) {
        this.state = state;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public RepositoryImportSessionContext setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertDescription() {
        return alertDescription;
    }

    /**
     * Both texts are replaced together; passing nulls clears the alert.
     */
    public RepositoryImportSessionContext setAlert(String alertTitle, String alertDescription) {
        this.alertTitle = alertTitle;
        this.alertDescription = alertDescription;
        return this;
    }

    public boolean isCommitted() {
        return committed;
    }

    public RepositoryImportSessionContext setCommitted(boolean committed) {
        this.committed = committed;
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RepositoryImportSessionContext setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    public boolean isRefreshFinished() {
        return refreshFinished;
    }

    public RepositoryImportSessionContext setRefreshFinished(boolean refreshFinished) {
        this.refreshFinished = refreshFinished;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the error message, alert texts, apply progress, chosen action and transporter
        // lock uuid.
        return "RepositoryImportSession{" +
                "uuid=" + sessionUuid +
                ", repositoryId=" + repositoryId +
                ", state=" + state +
                ", expiredCount=" + expiredSavepointCount +
                ", committed=" + committed +
                ", cancelled=" + cancelled +
                '}';
    }
}
