package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Hyper-V machine recovery from a savepoint: the machine recovered (null when the recovery
 * failed or was stopped before the machine was made).
 */
public interface HypervBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredVmIdentifier();
}
