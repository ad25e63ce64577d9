package com.company.product.services.savepoint.util;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

/**
 * Checks over the encryption data a recovery point's metadata carries.
 */
public final class EncryptionUtils {

    private EncryptionUtils() {
    }

    /**
     * The recovery point is encrypted and its metadata holds complete encryption data (salt, iv
     * and password hash), so it can be decrypted once its password is given.
     */
    public static boolean isExistingEncryptionCondition(BackupEncryptionInfo info) {
        return info != null && info.isUseBackupEncryption()
                && notEmpty(info.getSalt()) && notEmpty(info.getIv()) && notEmpty(info.getHash());
    }

    /**
     * The recovery point is marked encrypted but its encryption data is incomplete, so it cannot
     * be decrypted.
     */
    public static boolean isCorruptedSavepoint(BackupEncryptionInfo info) {
        return info != null && info.isUseBackupEncryption()
                && (!notEmpty(info.getSalt()) || !notEmpty(info.getIv()) || !notEmpty(info.getHash()));
    }

    /**
     * No key-management (KMS) data is stored with the recovery point.
     */
    public static boolean isEmptyKmsKeyInfo(BackupEncryptionInfo info) {
        return info == null || !notEmpty(info.getKmsUuid());
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
