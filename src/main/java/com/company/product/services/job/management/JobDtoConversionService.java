/*
 * Turns a savepoint model into the SavepointDto the console reads. The single create method first
 * asks the lock service for the savepoint's lock status and the backup object service for its
 * encryption state. It then copies model fields and those two results into the DTO through chained
 * setters. Expiry flags are judged against the caller's reference time, while the relative
 * creation age is measured from now.
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.savepoint.core.SavepointExpiryFlag;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Converts job-related models to the DTOs the console reads.
 */
@Service
public class JobDtoConversionService {

    @Autowired
    private LockService lockService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * The DTO of a savepoint: its identity, type, retention, lock and encryption state, and
     * whether it has expired by the given reference time (the repository's time where it keeps
     * immutable copies, else now).
     */
    public SavepointDto create(Savepoint sp, boolean accessible, DateTime now, DateTime expirationReference,
                               ApiConstants.REPOSITORY_DATA_STORAGE_TYPE dataStorageType) throws Exception {
        // Both lookups run before the DTO is built; if either one fails, the exception propagates
        // through the declared throws clause and no DTO is returned.
        LockedStatus lockedStatus = lockService.getLockedStatus(sp);
        var encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
        // The encryption state is a pair: its first element becomes the DTO's encryption state and
        // its second becomes the password state.
        var encryptionState = encryptionStateResponse.getEncryptionState();

        // Both lock flags and the lock reasons come from the same lockedStatus, so they agree. A
        // savepoint counts as immutable whenever getImmutableExpired is non-null.
        // hasImmutableExpired is true once that date is not after the reference, so equal times
        // count as expired: with the immutability end at 12:00 and the reference at 12:00 the flag
        // is true, and with the reference at 11:59 it is false. The general hasExpired flag is
        // left to SavepointExpiryFlag with the same reference.
        return new SavepointDto()
                .setId(sp.getId())
                .setUuid(sp.getUuid())
                .setName(sp.getName())
                .setDescription(sp.getDescription())
                .setAdded(String.valueOf(sp.getCreated()))
                .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), now))
                .setCheckedDate(String.valueOf(sp.getChecked()))
                .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                .setDataStorageType(dataStorageType)
                .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                .setExpired(sp.getExpirationDate())
                .setUseJobRetention(sp.getUseJobRetention())
                .setConsumed(sp.getConsumed())
                .setOriginalId(sp.getOriginalId())
                .setScheduleName(sp.getScheduleName())
                .setStatistics(sp.getStatistics())
                .setEncrypted(encryptionStateResponse.isEncrypted())
                .setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, encryptionState.getOne()))
                .setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, encryptionState.getTwo()))
                .setCanProvidePassword(encryptionStateResponse.isCanProvidePassword())
                .setPendingRemoval(sp.isPendingRemoval())
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
                .setAccessible(accessible)
                .setImmutableExpired(sp.getImmutableExpired())
                .setHasImmutableExpired(sp.getImmutableExpired() != null && !sp.getImmutableExpired().isAfter(expirationReference))
                .setImmutableSavepoint(sp.getImmutableExpired() != null)
                .setHasExpired(SavepointExpiryFlag.of(sp, expirationReference));
    }
}
