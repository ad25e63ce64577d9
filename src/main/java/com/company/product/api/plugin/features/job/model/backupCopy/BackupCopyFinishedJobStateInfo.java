package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;

/**
 * Final report of a backup copy job: the target backup object with the copied savepoint only.
 */
public interface BackupCopyFinishedJobStateInfo extends BackupFinishedJobStateInfo {
}
