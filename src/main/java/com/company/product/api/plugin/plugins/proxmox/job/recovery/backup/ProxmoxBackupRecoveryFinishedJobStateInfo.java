package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Proxmox VE machine recovery from a savepoint on tape: the VM id of the machine recovered (null when
 * the recovery failed or was stopped before the machine was made).
 */
public interface ProxmoxBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

	String getRecoveredVmIdentifier();
}
