/*
 * Reports the outcome of an emulated EC2 recovery from a savepoint. The base class keeps the job
 * state, copied totals and reason; this adds the recovered instance id, which toString appends to
 * the base text.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryFinishedJobStateInfo;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;

/**
 * Final report of an emulated EC2 instance recovery from a savepoint: the instance that was recovered.
 */
public class AwsEc2BackupRecoveryFinishedJobStateInfoImpl extends AbstractFinishedJobStateInfo implements AwsEc2BackupRecoveryFinishedJobStateInfo {

	private final String recoveredInstanceId;

	public AwsEc2BackupRecoveryFinishedJobStateInfoImpl(final String recoveredInstanceId, final long totalCopied,
			final long totalCopiedUncompressed, final Job.JobState state, final String reason) {
		// The base constructor takes the state first, so the arguments are passed in a different
		// order than this constructor receives them.
		super(state, totalCopied, totalCopiedUncompressed, reason);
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
