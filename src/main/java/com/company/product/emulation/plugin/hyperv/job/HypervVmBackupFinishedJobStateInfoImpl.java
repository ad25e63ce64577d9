/*
 * Carries the final state of an emulated Hyper-V VM backup, built from a state alone, from
 * explicit copied and uncompressed totals, or from a state and copied total whose uncompressed
 * figure is derived.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.emulation.common.job.AbstractBackupFinishedJobStateInfo;

/**
 * Final report of an emulated Hyper-V machine backup.
 */
public class HypervVmBackupFinishedJobStateInfoImpl extends AbstractBackupFinishedJobStateInfo {

	public HypervVmBackupFinishedJobStateInfoImpl(final Job.JobState state) {
		super(state);
	}

	public HypervVmBackupFinishedJobStateInfoImpl(final AbstractPluginBackupObject backupObject, final Long totalCopied,
			final Long totalCopiedUncompressed, final String[] savepointUuids) {
		super(backupObject, totalCopied, totalCopiedUncompressed, savepointUuids);
	}

	public HypervVmBackupFinishedJobStateInfoImpl(final Job.JobState state, final AbstractPluginBackupObject backupObject, final long totalCopied,
			final String[] savepointUuids, final String reason) {
		// The uncompressed total is 1.5 times the copied total, truncated: 2048 gives 3072, and 5
		// gives 7.
		super(state, backupObject, totalCopied, (long) (totalCopied * 1.5), savepointUuids, reason);
	}
}
