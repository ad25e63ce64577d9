/*
 * Mutable request with chained setters that describes a savepoint metadata edit: job identity,
 * expiry, copy time, retention and protection choices, and encryption details.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class EditSavepointMetadataRequest {
    private Identifiable sourceObject;
    private Savepoint savepoint;
    private String originalSavepointMetadata;
    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private Long extendedExpiredDate;
    private DateTime copied;
    private Boolean useJobRetention;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String migratedByFederatedRepositoryUuid;

    /**
     * Seeds expired and protectedPolicy from the savepoint, so fields a caller leaves alone keep
     * the savepoint's current values. A null savepoint throws NullPointerException on the first
     * getter.
     */
    public EditSavepointMetadataRequest(Savepoint savepoint) {
        this.setExpired(savepoint.getExpirationDate());
        this.setProtectedPolicy(savepoint.getProtectedPolicy());
        this.savepoint = savepoint;
    }

    /**
     * Leaves every field null, savepoint included, for callers that fill it in through the chained
     * setters.
     */
    public EditSavepointMetadataRequest() {
    }
}
