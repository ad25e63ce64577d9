package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Nutanix AHV machine recovery from a savepoint, in a repository or on tape: the machine recovered
 * (null when the recovery failed or was stopped before the machine was made).
 */
public interface NutanixBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredVmIdentifier();
}
