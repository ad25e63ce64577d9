/*
 * Holds the settings for creating a backup repository on top of the inherited open-request fields.
 * Each setter is hand-written to return this type, so a chained call keeps it, and Lombok skips
 * generating setters that already exist.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;

import lombok.Data;

@Data
public class CreateBackupRepositoryRequest extends OpenBackupRepositoryRequest {
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private Storage.COMPRESSION compression;
    /**
     * Boxed, so it stays null until set.
     */
    private Boolean deduplication;
    private Boolean encryption;

    /**
     * Overrides the parent setter only to narrow its return type, so chains starting here stay on
     * the create request.
     */
    @Override
    public CreateBackupRepositoryRequest setDataStorageType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        this.dataStorageType = dataStorageType;
        return this;
    }

    public CreateBackupRepositoryRequest setCompression(Storage.COMPRESSION compression) {
        this.compression = compression;
        return this;
    }

    public CreateBackupRepositoryRequest setDeduplication(Boolean deduplication) {
        this.deduplication = deduplication;
        return this;
    }

    public CreateBackupRepositoryRequest setEncryption(Boolean encryption) {
        this.encryption = encryption;
        return this;
    }
}
