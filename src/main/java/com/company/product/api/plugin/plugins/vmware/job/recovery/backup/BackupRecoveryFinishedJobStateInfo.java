package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a recovery from a repository: the recovered machine.
 */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo,DataTransferInfo {

	/**
	 * Identifier (managed object id) of the recovered machine; null when none was made.
	 */
	String getRecoveredVmIdentifier();
}
