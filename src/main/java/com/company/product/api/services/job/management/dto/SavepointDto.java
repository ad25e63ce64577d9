package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A savepoint (restore point) of a backup as the console lists it: identity, type and check
 * state, retention, encryption, lock state and the flags that decide whether it may be removed.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SavepointDto {

    public enum PROTECTED_POLICY {
        USE_JOB_RETENTION,
        KEEP_FOREVER,
        PROTECT_UNTIL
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
    private String description;
    /** creation time, as text */
    private String added;
    /** milliseconds from the creation time to now */
    private long addedRelative;
    /** time of the last check, as text */
    private String checkedDate;
    private ApiConstants.CHECK_STATE checkState;
    private ApiConstants.SAVEPOINT_TYPE type;
    private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE dataStorageType;
    private PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private Boolean useJobRetention;
    private Long consumed;
    private String originalId;
    private String scheduleName;
    /** statistics of the run that made the savepoint, as stored with it */
    private String statistics;
    /** the newest savepoint of its backup */
    private boolean latest;
    private boolean encrypted;
    private ENCRYPTION_STATE encryptionState;
    private ENCRYPTION_PASSWORD_STATE passwordState;
    private boolean canProvidePassword;
    private boolean pendingRemoval;
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean accessible;
    private DateTime immutableExpired;
    private boolean hasImmutableExpired;
    private Boolean hasExpired;
    private boolean immutableSavepoint;
    private boolean lastCorruptedRemaining;
    private boolean lastUncorruptedRemaining;
    private boolean hasDependentSp;
    private Boolean hasRootDisk;
}
