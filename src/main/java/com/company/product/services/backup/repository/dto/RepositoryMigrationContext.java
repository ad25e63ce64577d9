/*
 * Carries mutable state through one repository migration: the target repository lock, the source
 * and target transporter load responses, the migrated savepoints, the retry counters and retry
 * type, the excluded repository ids, an opaque byte state and the last data-copy request. Lombok
 * generates getters and setters for every field, and the setters return the instance, so calls can
 * be chained.
 */
package com.company.product.services.backup.repository.dto;

import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.util.lock.model.LockResult;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RepositoryMigrationContext {

    private LockResult targetRepositoryLock;
    private AssignTransporterLoadResponse sourceTransporterLoadResponse;
    private AssignTransporterLoadResponse targetTransporterLoadResponse;
    /**
     * This list is created by addMigratedSavepoint on the first add, so it stays null until then,
     * and toString prints it as null rather than as an empty join.
     */
    private List<Savepoint> migratedSavepoint;

    /**
     * Both counters are package-private but still get Lombok accessors. resetStateForBackupObject
     * zeroes them together and leaves retryType unchanged.
     */
    int retryCount = 0;
    int retryFederatedCount = 0;
    private RETRY_TYPE retryType = RETRY_TYPE.NONE;
    /**
     * This list is null until the first addExcludedRepositoryId call. A linear contains check
     * skips duplicates, so each id appears once, in the order it was first added.
     */
    private List<Long> excludedRepositoryIds = null;
    private byte[] customState = null;
    private RunDataCopyRequest lastRunRequest = null;

    public void addMigratedSavepoint(Savepoint savepoint) {
        if (migratedSavepoint == null) {
            migratedSavepoint = new ArrayList<>();
        }
        migratedSavepoint.add(savepoint);
    }

    /**
     * Empties the list in place and keeps it non-null, so toString afterwards prints an empty
     * string after "migratedSavepoint=", not null.
     */
    public void cleanMigratedSavepoint() {
        if (migratedSavepoint != null) {
            migratedSavepoint.clear();
        }
    }

    public void increaseRetry() {
        retryCount++;
    }

    public void increaseRetryFederated() {
        retryFederatedCount++;
    }

    public void addExcludedRepositoryId(Long id) {
        if (excludedRepositoryIds == null) {
            excludedRepositoryIds = new ArrayList<>();
        }
        if (!excludedRepositoryIds.contains(id)) {
            excludedRepositoryIds.add(id);
        }
    }

    public void resetStateForBackupObject() {
        retryCount = 0;
        retryFederatedCount = 0;
    }

    /**
     * Reads through the getter, and returns false for both NONE and FEDERATED.
     */
    public boolean isNormalRetry() {
        return RETRY_TYPE.NORMAL.equals(getRetryType());
    }

    @Override
    public String toString() {
        return "RepositoryMigrationContext{" +
                "retryCount=" + retryCount +
                ", retryFederatedCount=" + retryFederatedCount +
                ", retryType=" + retryType +
                ", migratedSavepoint=" + (migratedSavepoint == null ? null : migratedSavepoint.stream().map(Savepoint::getUuid).collect(Collectors.joining(", ")))+
                '}';
    }

    public enum RETRY_TYPE {
        NONE,
        NORMAL,
        FEDERATED;

        /**
         * NORMAL and FEDERATED both count as retries, while only FEDERATED also answers true to
         * willRetryFederated.
         */
        public boolean willRetry() {
            return !RETRY_TYPE.NONE.equals(this);
        }

        public boolean willRetryFederated() {
            return RETRY_TYPE.FEDERATED.equals(this);
        }
    }
}
