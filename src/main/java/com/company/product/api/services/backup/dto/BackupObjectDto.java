package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A backup (backup object) as the console lists it: what it protects, where it is stored
 * (repository or tape cartridge vid and the transporter serving it), its counters, state, locks,
 * immutability and encryption. The nested enums mirror the server's enums constant for constant.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class BackupObjectDto {

    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        OUTLOOK_OTHER,
        OUTLOOK_USER,
        ONE_DRIVE,
        SHARE_POINT,
        SHARE_POINT_GROUP,
        SHARE_POINT_PERSONAL,
        O365_GROUP,
        O365_TEAMS,
        VCLOUD_VAPP,
        VCLOUD_VM,
        FILE_LEVEL
    }

    /**
     * Operation running on the backup (mirrors the repository statuses, e.g. VERIFY_BACKUPS while
     * it is verified).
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

    public enum ENCRYPTION_STATE {
        NOT_ENCRYPTED,
        ENCRYPTED,
        PARTIALLY_ENCRYPTED
    }

    public enum ENCRYPTION_PASSWORD_STATE {
        NOT_APPLICABLE,
        AVAILABLE,
        NOT_AVAILABLE,
        PARTIALLY_AVAILABLE
    }

    private Long id;
    private String uuid;
    private String name;
    private ApiConstants.HvType hvType;
    private SOURCE_TYPE sourceType;
    private DateTime updated;
    private DateTime lastSavePointCreatedDate;
    private boolean hasRootDisk;
    private Integer corrupted;
    private Integer notFound;
    private Long consumed;
    private STATUS status;
    private Integer progress;
    private Boolean isAccessible;
    private Boolean isChild;
    private Boolean isVmTemplate;
    private String jobName;
    private String jobUuid;
    private Boolean isExistJob;
    private String repositoryVid;
    private String transporterVid;
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private List<Long> immutableSavepointRepositoryIdList;
    private List<Long> immutableCorruptedSavepointRepositoryIdList;
    private ENCRYPTION_STATE encryptionState;
    private ENCRYPTION_PASSWORD_STATE passwordState;
    private boolean canProvidePassword;
}
