/*
 * Holds the final state of an emulated VMware machine backup, with every constructor handing its
 * values to AbstractBackupFinishedJobStateInfo.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.emulation.common.job.AbstractBackupFinishedJobStateInfo;

/**
 * Final report of an emulated VMware machine backup.
 */
public class VmwareVmBackupFinishedJobStateInfoImpl extends AbstractBackupFinishedJobStateInfo {

	public VmwareVmBackupFinishedJobStateInfoImpl(final Job.JobState state) {
		super(state);
	}

	public VmwareVmBackupFinishedJobStateInfoImpl(final AbstractPluginBackupObject backupObject, final Long totalCopied,
			final Long totalCopiedUncompressed, final String[] savepointUuids) {
		super(backupObject, totalCopied, totalCopiedUncompressed, savepointUuids);
	}

	public VmwareVmBackupFinishedJobStateInfoImpl(final Job.JobState state, final AbstractPluginBackupObject backupObject, final long totalCopied,
			final String[] savepointUuids, final String reason) {
		// The uncompressed total is derived as 1.5 times the copied bytes, truncated by the long
		// cast: totalCopied 1000 gives 1500, and 3 gives 4.
		super(state, backupObject, totalCopied, (long) (totalCopied * 1.5), savepointUuids, reason);
	}
}
