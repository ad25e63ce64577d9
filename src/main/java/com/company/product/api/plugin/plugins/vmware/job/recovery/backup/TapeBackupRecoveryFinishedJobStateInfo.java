package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a recovery from tape: the recovered machine.
 */
public interface TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo,DataTransferInfo {

	String getRecoveredVmIdentifier();
}
