package com.company.product.services.job.management.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Encryption state of the savepoints of a backup: whether any or all are encrypted, whether an
 * encrypted one cannot be read (its password is not known), whether the latest is encrypted, and
 * how many are.
 */
@Getter
@ToString
@AllArgsConstructor
public class CheckNodeEncryptionStateResponse {

    private final boolean hasEncryptedSavepoints;

    private final boolean allSavepointsEncrypted;

    private final boolean hasInvalidEncryptedSavepoint;

    private final boolean latestSavepointEncrypted;

    private final int encryptedSavepointCount;
}
