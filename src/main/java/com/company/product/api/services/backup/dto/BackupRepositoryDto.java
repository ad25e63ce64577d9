/*
 * Carries one repository between the console and the server: its identity and state, capacity
 * figures, flags, transporter assignment, storage options, federated membership, account groups
 * per provider, appliance settings, maintenance schedules, the running operation and its alert,
 * locks and tenant ownership. Lombok generates getters, chained setters, and equals and hashCode
 * over all fields.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A backup repository as the console shows and edits it. Settings are the desired (edited) values;
 * passwords are never returned in clear (a stored one reads as a placeholder). The type-specific
 * groups (AWS, Wasabi, Azure, Backblaze, S3-compatible, deduplication appliance, federated) are
 * filled only for repositories of that type. The nested enums mirror the server's repository enums
 * constant for constant.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class BackupRepositoryDto {

    /**
     * Lists the same constants in the same order as BackupObjectDto.STATUS. Mapping by name or by
     * ordinal therefore gives the matching value, and adding a constant to only one of the two
     * enums breaks that mapping.
     */
    public enum STATUS {
        NONE,
        UPDATING,
        SELF_HEALING,
        SPACE_RECLAIM,
        VERIFY_BACKUPS,
        STOPPING_SELF_HEALING,
        STOPPING_SPACE_RECLAIM,
        STOPPING_VERIFY_BACKUPS,
        REPAIRING,
        MIGRATING
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        IMPORT_PENDING,
        RECREATE_PENDING
    }

    public enum DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL,
        INCREMENTAL_WITH_FULL_BACKUPS,
        SAAS_REPOSITORY
    }

    /**
     * FEDERATED appears both here and in REPOSITORY_TYPE, so the two fields can say the same thing
     * about a federated repository.
     */
    public enum TYPE {
        SHARE,
        LOCAL,
        NFS_SHARE,
        AMAZON_EBS,
        AMAZON_S3,
        SAAS,
        DEDUPLICATION_APPLIANCE,
        WASABI,
        AZURE_BLOB,
        BACKBLAZE,
        S3_COMPATIBLE,
        FEDERATED
    }

    public enum REPOSITORY_TYPE {
        NORMAL,
        FEDERATED
    }

    public enum DEVICE_TYPE {
        DELL_EMC,
        HPE,
        NEC_HYDRASTOR
    }

    public enum CONNECTION_TYPE {
        FIBRE_CHANNEL,
        IP
    }

    public enum AZURE_BLOB_TYPE {
        BLOCK_BLOB,
        PAGE_BLOB
    }

    public enum AZURE_ACCESS_TIER {
        HOT,
        COOL,
        PREMIUM,
        COLD
    }

    public enum FEDERATED_REPOSITORY_STATE {
        NONE,
        LOCKED
    }

    /**
     * What a tenant discovery does with a repository sent to it: assign it or take it away.
     */
    public enum ACTION {
        ADD,
        DELETE
    }

    private Long id;
    private String name;
    private String description;
    private ApiConstants.STATE state;
    private STATUS status;
    private CHANGE_STATUS changeStatus;
    private DATA_STORAGE_TYPE dataStorageType;
    private TYPE type;
    private REPOSITORY_TYPE repositoryType;
    /**
     * Set only to tell a tenant discovery whether to add or delete this repository; see ACTION.
     */
    private ACTION action;
    private String path;
    private String username;
    private String password;
    private String advancedMountOptions;

    /**
     * Primitive figures read 0 when they are unset, while logicalSize is a boxed Long, which can
     * be null and so tells an unknown size apart from zero.
     */
    private long size;
    private long free;
    private long allocated;
    private long consumed;
    private long availableFree;
    private Long logicalSize;
    private long backupCount;
    /**
     * Two-level count: look up by hypervisor type first, then by source type. For example,
     * get(hv).get(src) gives the count for that pair, and a missing key at either level gives
     * null.
     */
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupCount;
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Long>> hvTypeBackupHasRootDiskCount;

    /**
     * Boxed flags can be null when unknown, whereas the primitive flags below them default to
     * false.
     */
    private Boolean attached;
    private Boolean isAccessible;
    private Boolean consistent;
    private Boolean licensed;
    private boolean createIsPending;
    private boolean importIsPending;
    private boolean importApprovalPending;
    private boolean wasEdited;
    private boolean wasDiscoveredOnce;
    private Boolean preventModification;
    private Boolean maintenanceInterrupted;

    /**
     * The single-transporter fields describe one assigned transporter, while the three lists carry
     * vids, names and tenant vids when several transporters are involved.
     */
    private Long transporterId;
    private String transporterVid;
    private String transporterName;
    private ApiConstants.STATE transporterState;
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps;
    private List<String> transporterVids;
    private List<String> transporterNames;
    private List<String> transporterAssignedTenantVids;
    private boolean transporterLockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> transporterLockedReasons;

    private Long storageSize;
    private Long chunkSize;
    private String volumeType;
    private Boolean autoSize;
    private Boolean isStoreInSeparateFile;
    private ApiConstants.COMPRESSION compression;
    /**
     * Primitive ratios read 0 until they are filled, even when compression or deduplication is
     * switched on.
     */
    private int compressionRatio;
    private Boolean deduplication;
    private int deduplicationRatio;
    private Boolean encryption;
    private String encryptionPassword;
    private boolean enforceExplicitFileSystemSync;
    private boolean runUnderElevatedPrivileges;
    private boolean backupImmutabilitySupport;
    private boolean objectLockSupported;
    private boolean hasImmutableSavepoint;
    private boolean hasJobUseImmutable;
    private boolean hasSelfBackup;

    /**
     * The federated fields link a member to its parent repository, and federatedRepositoryMembers
     * holds member ids.
     */
    private Long federatedRepositoryId;
    private String federatedRepositoryName;
    private FEDERATED_REPOSITORY_STATE federatedRepositoryState;
    private List<Long> federatedRepositoryMembers;
    private int totalAvailableMember;
    private boolean supportFederatedRepository;

    /**
     * AWS and Wasabi hold region ids and names, while Backblaze and S3-compatible hold only a
     * region name, and Azure has no region field.
     */
    private Long awsAccountId;
    private String awsAccountName;
    private Long regionId;
    private String regionName;
    private Long bucketId;
    private String bucketName;

    private Long wasabiAccountId;
    private String wasabiAccountName;
    private Long wasabiRegionId;
    private String wasabiRegionName;
    private Long wasabiBucketId;
    private String wasabiBucketName;

    private Long azureAccountId;
    private String azureAccountName;
    private Long azureBlobContainerId;
    private AZURE_ACCESS_TIER azureAccessTier;
    private AZURE_BLOB_TYPE azureBlobType;

    private Long backblazeAccountId;
    private String backblazeAccountName;
    private String backblazeRegionName;
    private Long backblazeBucketId;
    private String backblazeBucketName;

    private Long s3CompatibleAccountId;
    private String s3CompatibleAccountName;
    private String s3CompatibleRegionName;
    private Long s3CompatibleBucketId;
    private String s3CompatibleBucketName;

    /**
     * Settings of a deduplication appliance, typed by the DEVICE_TYPE and CONNECTION_TYPE enums.
     */
    private DEVICE_TYPE deviceType;
    private CONNECTION_TYPE connectionType;
    private String serverName;
    private String cofcIdentifier;
    private String catalystStoreName;

    /**
     * Each maintenance task pairs a use-flag with a ScheduleDto and an override-jobs flag. The
     * exception is detach and attach: attachSchedule has no use-flag of its own.
     */
    private boolean selfHeal;
    private boolean useSelfHealSchedule;
    private ScheduleDto selfHealSchedule;
    private boolean selfHealOverrideJobs;
    private boolean useVerificationSchedule;
    private ScheduleDto verificationSchedule;
    private boolean verificationOverrideJobs;
    private boolean useConsolidationSchedule;
    private ScheduleDto consolidationSchedule;
    private boolean consolidationOverrideJobs;
    private boolean useDetachSchedule;
    private ScheduleDto detachSchedule;
    private ScheduleDto attachSchedule;
    private boolean deleteAndRecreateOnAttach;

    /**
     * The running operation's progress and its start, kept both as an absolute DateTime and as a
     * primitive long relative value.
     */
    private Integer progress;
    private DateTime operationStart;
    private long operationStartRelative;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
    /**
     * The same lock trio as in BackupObjectDto, the shared flag, the exclusive flag and the
     * reasons, here applied to the repository itself.
     */
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;

    /**
     * Tenant ownership by vid and name, with the master tenant given by vid only.
     */
    private String localTenantVid;
    private String localTenantName;
    private String masterTenantVid;
}
