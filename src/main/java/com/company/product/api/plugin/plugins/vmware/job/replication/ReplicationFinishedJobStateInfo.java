package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a VMware replication run: the replica machine and the restore points (replica
 * snapshots) the run made on it.
 */
public interface ReplicationFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

	/**
	 * Identifier (managed object id) of the replica machine; null when none was made.
	 */
	String getReplicaVmIdentifier();

	/**
	 * Identifiers of the restore points the run made on the replica, oldest first; may be empty.
	 */
	String[] getSavepointIdentifiers();
}
