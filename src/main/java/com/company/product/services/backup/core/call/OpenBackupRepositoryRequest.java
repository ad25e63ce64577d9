package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Adds an existing repository (its location already holds repository data): where it is, how to
 * reach it (transporter, credentials, cloud account and bucket), and its maintenance settings.
 * With awaitImportApproval the repository is imported in approval-pending mode: its backups are
 * read but retention is not applied until the import is completed.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class OpenBackupRepositoryRequest extends AsyncSupportedRequest {

    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private BackupRepository.TYPE type;
    private BackupRepository.REPOSITORY_TYPE repositoryType;
    private BackupRepository.AZURE_BLOB_TYPE azureBlobType;
    private Long transporterId;
    private String name;
    private String description;
    private Boolean preventModification;
    private String path;
    private String username;
    private String password;
    private String advancedMountOptions;
    private String encryptionPassword;

    private String volumeType;
    private Long storageSize;
    private Long chunkSize;
    private Boolean autoSize;

    private Long awsAccountId;
    private Long regionId;
    private Long bucketId;
    private Long wasabiAccountId;
    private Long wasabiRegionId;
    private Long wasabiBucketId;
    private Long azureBlobContainerId;
    private Long backblazeAccountId;
    private Long backblazeBucketId;
    private Long s3CompatibleAccountId;
    private Long s3CompatibleBucketId;

    private BackupRepository.DEVICE_TYPE deviceType;
    private BackupRepository.CONNECTION_TYPE connectionType;
    private String serverName;
    private String cofcIdentifier;
    private String catalystStoreName;

    private boolean enforceExplicitFileSystemSync;
    private boolean runUnderElevatedPrivileges;
    private boolean backupImmutabilitySupport;

    private MaintenanceInfo maintenanceInfo;
    private List<Long> federatedRepositoryMembers;

    private boolean awaitImportApproval;
}
