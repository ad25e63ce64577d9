/*
 * Result of a member selection: success with the chosen repository and required space, or failure
 * with a REASON. The static factories fix which fields are set, and chained Lombok setters let
 * callers add availableMemberRemain afterwards.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
@Setter
public class SelectFederatedRepositoryResponse {

    public enum REASON {
        CONDITION
        ,OUT_OF_SPACE
        ,LOCK_FAILED_BY_DISCOVERY
    }

    private boolean success;
    private REASON reason;
    private BackupRepository backupRepository;
    private Long spaceRequired;
    /**
     * Stays 0 unless a success path sets it explicitly.
     */
    private int availableMemberRemain = 0;


    /* ------------------------------- SUCCESS ---------------------------------------- */

    public static SelectFederatedRepositoryResponse success(BackupRepository br, Long spaceRequired) {
        return new SelectFederatedRepositoryResponse()
                .setSuccess(true)
                .setBackupRepository(br)
                .setSpaceRequired(spaceRequired)
        ;
    }

    /* ------------------------------- FAILED ---------------------------------------- */

    public static SelectFederatedRepositoryResponse failed() {
        return new SelectFederatedRepositoryResponse().setReason(REASON.CONDITION).setSuccess(false);
    }

    /**
     * When both flags are true, OUT_OF_SPACE wins over LOCK_FAILED_BY_DISCOVERY; when neither is
     * set, the reason is CONDITION.
     */
    public static SelectFederatedRepositoryResponse failed(boolean isOutOfSpace, boolean isLockFailedByDiscovery) {
        return new SelectFederatedRepositoryResponse()
                .setReason(isOutOfSpace ? REASON.OUT_OF_SPACE : isLockFailedByDiscovery ? REASON.LOCK_FAILED_BY_DISCOVERY : REASON.CONDITION)
                .setSuccess(false);
    }

    /* ------------------------------- UTILITIES ---------------------------------------- */

    public boolean isOutOfSpace() {
        // Checks success as well as the reason.
        return !isSuccess() && REASON.OUT_OF_SPACE.equals(this.reason);
    }

    /**
     * Only a failure caused by a discovery lock is treated as retryable; a success has a null
     * reason and so returns false.
     */
    public boolean canRetry() {
        return REASON.LOCK_FAILED_BY_DISCOVERY.equals(this.reason);
    }

    @Override
    public String toString() {
        // The repository name and id appear only on success, since failed responses carry no
        // repository.
        return "SelectFederatedRepositoryResponse {" +
                "success=" + success +
                ", reason=" + reason +
                ", backupRepository='" + (success ? (backupRepository.getName() + "(" + backupRepository.getId() + ")'") : "") +
                ", spaceRequired=" + spaceRequired +
                '}';
    }
}
