/*
 * Extends the finished-job report with the backup object and the savepoint uuids. Both shorthand
 * constructors delegate to one full constructor. The state-only one serves jobs that ended without
 * a result. The object one always records SUCCEEDED with no reason.
 */
package com.company.product.emulation.common.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.Arrays;

/**
 * Final report of an emulated job that wrote a savepoint: the backup object with the new savepoint only and
 * the uuids of the written savepoints. A stopped or failed job reports no object.
 */
public abstract class AbstractBackupFinishedJobStateInfo extends AbstractFinishedJobStateInfo implements BackupFinishedJobStateInfo {

	private final AbstractPluginBackupObject backupObject;
	private final String[] savepointUuids;

	protected AbstractBackupFinishedJobStateInfo(final Job.JobState state) {
		// No object, zero bytes and no savepoints. Only STOPPED gets a reason; any other state
		// passes null as its reason.
		this(state, null, 0L, 0L, new String[0], state == Job.JobState.STOPPED ? "Stop signal was received." : null);
	}

	protected AbstractBackupFinishedJobStateInfo(final AbstractPluginBackupObject backupObject, final Long totalCopied,
			final Long totalCopiedUncompressed, final String[] savepointUuids) {
		this(Job.JobState.SUCCEEDED, backupObject, totalCopied, totalCopiedUncompressed, savepointUuids, null);
	}

	protected AbstractBackupFinishedJobStateInfo(final Job.JobState state, final AbstractPluginBackupObject backupObject,
			final Long totalCopied, final Long totalCopiedUncompressed, final String[] savepointUuids, final String reason) {
		super(state, totalCopied, totalCopiedUncompressed, reason);
		this.backupObject = backupObject;
		// A null array becomes an empty one, so getSavepointUuids never returns null.
		this.savepointUuids = savepointUuids == null ? new String[0] : savepointUuids;
	}

	@Override
	public AbstractPluginBackupObject getBackupObject() {
		return backupObject;
	}

	@Override
	public String[] getSavepointUuids() {
		return savepointUuids;
	}

	@Override
	public String toString() {
		// Prints only the object's uuid, or null when there is no object, after the base class's
		// fields.
		return super.toString() + "{backupObject=" + (backupObject == null ? null : backupObject.getUuid())
				+ ", savepointUuids=" + Arrays.toString(savepointUuids) + '}';
	}
}
