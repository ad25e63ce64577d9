package com.company.product.services.savepoint.core.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Savepoint Metadata Request object.
 * Holds common information about the object a savepoint is created from.
 */
@Data
@Accessors(chain = true)
public class CreateSavepointMetadataRequest {

    private Identifiable sourceObject;

    private String jobUuid;

    private String jobName;

    private String jobScheduleName;

    private DateTime expired;

    private DateTime copied;

    private Boolean useJobRetention;

    private Savepoint.PROTECTED_POLICY protectedPolicy;

    private BackupEncryptionInfo backupEncryptionInfo;

    /**
     * Only the source object is required here; every other field stays null until its chained
     * setter is called.
     */
    public CreateSavepointMetadataRequest(Identifiable sourceObject) {
        this.sourceObject = sourceObject;
    }

    // Stores a copy without hash and encrypted-source flag, only when backup encryption is used
    public CreateSavepointMetadataRequest setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        // A null argument or disabled encryption leaves any earlier value in place rather than
        // clearing it.
        if (backupEncryptionInfo != null && backupEncryptionInfo.isUseBackupEncryption()) {
            // The hash and flag are cleared on a new instance, not on the argument passed in.
            this.backupEncryptionInfo = new BackupEncryptionInfo(backupEncryptionInfo).setHash(null).setHasEncryptedSource(false);
        }
        return this;
    }

}
