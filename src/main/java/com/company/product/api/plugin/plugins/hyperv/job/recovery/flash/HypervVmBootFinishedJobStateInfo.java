package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Hyper-V flash boot or discard: the booted machine, null when there is none
 * (not booted, or discarded).
 */
public interface HypervVmBootFinishedJobStateInfo extends FinishedJobStateInfo {

	/** The Hyper-V identifier (uuid) of the booted machine. */
	String getRecoveredVmIdentifier();
}
