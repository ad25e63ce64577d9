/*
 * Carries one partial update to a backup repository's state. It holds the repository plus optional
 * fields: lifecycle state, attachment and detach reason, status, space reclaim and maintenance
 * interrupt flags, progress, and the federated repository state with its reason. Every optional
 * field is a reference type that stays null unless a constructor or setter fills it, so a consumer
 * can tell which parts were given. Constructors cover the common combinations, and chainable
 * setters that return this add the rest, as in new UpdateRepositoryStateRequest(repo,
 * state).setProgress(50).
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo.DETACH_REASON;
import com.company.product.services.backup.repository.model.StateInfo.FEDERATED_REPOSITORY_STATE;
import com.company.product.services.backup.repository.model.StateInfo.FEDERATED_REPOSITORY_STATE_REASON;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.state.Stateful.STATE;

public class UpdateRepositoryStateRequest {
    /**
     * The repository the update applies to; every constructor takes it, and toString prints only
     * its name.
     */
    private BackupRepository backupRepository;
    private STATE state;
    /**
     * This field is boxed so that null can mean attachment was not given, but the constructors
     * take a primitive boolean, so any constructor that receives it sets true or false.
     */
    private Boolean isAttached;
    private DETACH_REASON detachReason;
    private STATUS status;
    /**
     * No constructor sets the space reclaim flags, progress or maintenanceInterrupted; they are
     * filled only through their setters.
     */
    private Boolean interruptSpaceReclaim;
    private Boolean spaceReclaimInterrupted;
    private Integer progress;
    private Boolean maintenanceInterrupted;
    private FEDERATED_REPOSITORY_STATE federatedRepositoryState;
    private FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason;

    /**
     * Only the repository is set here, and every other field stays null until a setter fills it.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
    }

    /**
     * Sets state, attachment and detach reason in one call; passing a null detachReason leaves
     * that field unset.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, STATE state, boolean isAttached, DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.state = state;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }
    
    /**
     * Sets attachment and detach reason but leaves the lifecycle state null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, boolean isAttached, DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }

    public UpdateRepositoryStateRequest(BackupRepository backupRepository, STATE state, boolean isAttached) {
        this.backupRepository = backupRepository;
        this.state = state;
        this.isAttached = isAttached;
    }

    /**
     * Sets only the lifecycle STATE, which is separate from the STATUS value set by the next
     * constructor.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, STATE state) {
        this.backupRepository = backupRepository;
        this.state = state;
    }
    
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, STATUS status) {
        this.backupRepository = backupRepository;
        this.status = status;
    }

    /**
     * Sets the federated state together with its reason, and either argument may be null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository,
                                        FEDERATED_REPOSITORY_STATE federatedRepositoryState,
                                        FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason) {
        this.backupRepository = backupRepository;
        this.federatedRepositoryState = federatedRepositoryState;
        this.federatedRepositoryStateReason = federatedRepositoryStateReason;
    }
    
    public BackupRepository getBackupRepository() {
        return backupRepository;
    }
    public UpdateRepositoryStateRequest setBackupRepository(final BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        return this;
    }

    /**
     * The accessors for isAttached are named getAttached and setAttached, and the getter returns
     * null when attachment was never given.
     */
    public Boolean getAttached() {
        return isAttached;
    }
    public UpdateRepositoryStateRequest setAttached(final Boolean attached) {
        isAttached = attached;
        return this;
    }

    public DETACH_REASON getDetachReason() {
        return detachReason;
    }
    public UpdateRepositoryStateRequest setDetachReason(final DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }
    public UpdateRepositoryStateRequest setStatus(final STATUS status) {
        this.status = status;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }
    public UpdateRepositoryStateRequest setInterruptSpaceReclaim(final Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }

    public Boolean getSpaceReclaimInterrupted() {
        return spaceReclaimInterrupted;
    }
    public UpdateRepositoryStateRequest setSpaceReclaimInterrupted(final Boolean spaceReclaimInterrupted) {
        this.spaceReclaimInterrupted = spaceReclaimInterrupted;
        return this;
    }

    public STATE getState() {
        return state;
    }
    public UpdateRepositoryStateRequest setState(final STATE state) {
        this.state = state;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }
    public UpdateRepositoryStateRequest setProgress(final Integer progress) {
        this.progress = progress;
        return this;
    }

    public Boolean getMaintenanceInterrupted() {
        return maintenanceInterrupted;
    }

    public UpdateRepositoryStateRequest setMaintenanceInterrupted(final Boolean maintenanceInterrupted) {
        this.maintenanceInterrupted = maintenanceInterrupted;
        return this;
    }

    public FEDERATED_REPOSITORY_STATE getFederatedRepositoryState() {
        return federatedRepositoryState;
    }

    public UpdateRepositoryStateRequest setFederatedRepositoryState(FEDERATED_REPOSITORY_STATE federatedRepositoryState) {
        this.federatedRepositoryState = federatedRepositoryState;
        return this;
    }

    public FEDERATED_REPOSITORY_STATE_REASON getFederatedRepositoryStateReason() {
        return federatedRepositoryStateReason;
    }

    public UpdateRepositoryStateRequest setFederatedRepositoryStateReason(FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason) {
        this.federatedRepositoryStateReason = federatedRepositoryStateReason;
        return this;
    }

    @Override
    public String toString() {
        // Builds the text from the repository name followed by only the non-null optional fields,
        // in a fixed order with state after the space reclaim flags. For a request made from a
        // repository named r1 and a STATUS value, the result is
        // UpdateRepositoryStateRequest{backupRepository=r1, status=<that value>}. With no
        // repository, nothing follows backupRepository=.
        return "UpdateRepositoryStateRequest{" +
                "backupRepository=" + (backupRepository == null ? "" : backupRepository.getName()) +
                (isAttached == null ? "" : ", isAttached=" + isAttached) +
                (detachReason == null ? "" : ", detachReason=" + detachReason) +
                (status == null ? "" : ", status=" + status) +
                (interruptSpaceReclaim == null ? "" : ", interruptSpaceReclaim=" + interruptSpaceReclaim) +
                (spaceReclaimInterrupted == null ? "" : ", spaceReclaimInterrupted=" + spaceReclaimInterrupted) +
                (state == null ? "" : ", state=" + state) +
                (progress == null ? "" : ", progress=" + progress) +
                (maintenanceInterrupted == null ? "" : ", maintenanceInterrupted=" + maintenanceInterrupted) +
                (federatedRepositoryState == null ? "" : ", federatedRepositoryState=" + federatedRepositoryState) +
                (federatedRepositoryStateReason == null ? "" : ", federatedRepositoryStateReason=" + federatedRepositoryStateReason) +
                '}';
    }
}
