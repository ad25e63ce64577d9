/*
 * Holds the final state of an emulated EC2 replication run along with the image ID and replica
 * UUID it reports, and appends both to the inherited toString text.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;

/**
 * Final report of an emulated EC2 replication: the image (AMI) the run made or updated and the replica it belongs to.
 */
public class AwsEc2ReplicationFinishedJobStateInfoImpl extends AbstractFinishedJobStateInfo implements AwsEc2ReplicationFinishedJobStateInfo {

	/**
	 * Null on a failed run is kept as given; the getter returns it unchanged.
	 */
	private final String amiId;
	private final String replicaUuid;

	public AwsEc2ReplicationFinishedJobStateInfoImpl(final Job.JobState state, final String amiId, final String replicaUuid,
			final long totalCopied, final String reason) {
		// The uncompressed total is 1.5 times the copied total, truncated by the long cast: 1000
		// copied gives 1500, and 3 gives 4.
		super(state, totalCopied, (long) (totalCopied * 1.5), reason);
		this.amiId = amiId;
		this.replicaUuid = replicaUuid;
	}

	@Override
	public String getAmiId() {
		return amiId;
	}

	@Override
	public String getReplicaUuid() {
		return replicaUuid;
	}

	@Override
	public String toString() {
		return super.toString() + "{amiId=" + amiId + ", replicaUuid=" + replicaUuid + '}';
	}
}
