package com.company.product.api.plugin.features.job.model.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * Final report of a job that wrote a savepoint: the backup object with the new savepoint only.
 */
public interface BackupFinishedJobStateInfo extends FinishedJobStateInfo,DataTransferInfo {

	AbstractPluginBackupObject getBackupObject();

	String[] getSavepointUuids();
}
