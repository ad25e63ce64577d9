package com.company.product.api.plugin.plugins.proxmox.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Proxmox VE flash boot or its discard.
 */
public interface ProxmoxVmBootFinishedJobStateInfo extends FinishedJobStateInfo {

	/** The VM id of the booted machine; null once it is discarded. */
	String getRecoveredVmIdentifier();
}
