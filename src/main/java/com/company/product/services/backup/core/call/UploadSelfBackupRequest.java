/*
 * Bundles the inputs for uploading a self-backup: the target repository and backup object, the
 * local file, a progress listener, the backup's metadata and a protection password id. Lombok's
 * chained setters return this, so a request can be built in one expression.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UploadSelfBackupRequest {
    private BackupRepository backupRepository;
    private BackupObject backupObject;
    private File file;
    private ProgressListener progressListener;
    private SelfBackupMetadata metadata;
    private Long protectionPasswordId;
}
