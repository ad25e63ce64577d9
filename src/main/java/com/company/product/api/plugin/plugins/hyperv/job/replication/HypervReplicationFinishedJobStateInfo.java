package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Hyper-V replication: the replica machine made or updated and the restore
 * points the run created on it.
 */
public interface HypervReplicationFinishedJobStateInfo extends FinishedJobStateInfo {

	/** The Hyper-V identifier (uuid) of the replica machine, null when none was made. */
	String getReplicaVmIdentifier();

	String[] getSavepointIdentifiers();
}
