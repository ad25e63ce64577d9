package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.emulation.common.job.AbstractBackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;

/**
 * Final report of an emulated backup copy. A copy cut short by a full target cartridge is marked as an incomplete savepoint.
 */
public class BackupCopyFinishedJobStateInfoImpl extends AbstractBackupFinishedJobStateInfo implements BackupCopyFinishedJobStateInfo {

	public BackupCopyFinishedJobStateInfoImpl(final Job.JobState state) {
		super(state);
	}

	public BackupCopyFinishedJobStateInfoImpl(final AbstractPluginBackupObject backupObject, final Long totalCopied,
			final Long totalCopiedUncompressed, final String[] savepointUuids) {
		super(backupObject, totalCopied, totalCopiedUncompressed, savepointUuids);
	}

	public BackupCopyFinishedJobStateInfoImpl setIncompleteSavepoint(final boolean incompleteSavepoint) {
		markIncompleteSavepoint(incompleteSavepoint);
		return this;
	}
}
