/*
 * Reports the end of an emulated recovery of a replica EC2 instance, carrying the recovered
 * instance id, which toString appends to the base text.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;

/**
 * Final report of an emulated recovery of a replica EC2 instance.
 */
public class AwsEc2InstanceRecoveryFinishedJobStateInfoImpl extends AbstractFinishedJobStateInfo implements AwsEc2InstanceRecoveryFinishedJobStateInfo {

	private final String recoveredInstanceId;

	public AwsEc2InstanceRecoveryFinishedJobStateInfoImpl(final Job.JobState state, final String reason,
			final String recoveredInstanceId) {
		// Both copied totals are always zero for this report; only the state, reason and instance
		// id vary.
		super(state, 0L, 0L, reason);
		this.recoveredInstanceId = recoveredInstanceId;
	}

	public String getRecoveredInstanceId() {
		return recoveredInstanceId;
	}

	@Override
	public String toString() {
		return super.toString() + "{recoveredInstanceId=" + recoveredInstanceId + '}';
	}
}
