/*
 * Reports the end of an emulated EC2 instance backup and adds nothing to its base class. One
 * constructor takes only a job state; the other takes the backup object, copied totals and
 * savepoint UUIDs.
 */
package com.company.product.emulation.plugin.aws.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.emulation.common.job.AbstractBackupFinishedJobStateInfo;

/**
 * Final report of an emulated EC2 instance backup.
 */
public class AwsEc2InstanceBackupFinishedJobStateInfoImpl extends AbstractBackupFinishedJobStateInfo {

	public AwsEc2InstanceBackupFinishedJobStateInfoImpl(final Job.JobState state) {
		super(state);
	}

	public AwsEc2InstanceBackupFinishedJobStateInfoImpl(final AbstractPluginBackupObject backupObject, final Long totalCopied,
			final Long totalCopiedUncompressed, final String[] savepointUuids) {
		// The totals are boxed here, so null can be passed on to the base class.
		super(backupObject, totalCopied, totalCopiedUncompressed, savepointUuids);
	}
}
