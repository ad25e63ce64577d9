/*
 * Mutable parameter holder for uploading a self-backup file. Lombok generates getters, chainable
 * setters that return this, value-based equals and hashCode, and toString over the repository,
 * backup UUID, file, metadata and progress listener.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public class UploadSelfBackupRequest {
    private BackupRepository backupRepository;
    private String backupUuid;
    private File file;
    private SelfBackupMetadata metadata;
    private ProgressListener progressListener;
}
