/*
 * Builds the final report of an emulated Nutanix AHV machine backup by handing the state, backup
 * object, copied amount, savepoint ids and reason to the shared backup report base.
 */
package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.emulation.common.job.AbstractBackupFinishedJobStateInfo;

/**
 * Final report of an emulated Nutanix AHV machine backup.
 */
public class NutanixVmBackupFinishedJobStateInfoImpl extends AbstractBackupFinishedJobStateInfo {

	public NutanixVmBackupFinishedJobStateInfoImpl(final Job.JobState state, final AbstractPluginBackupObject backupObject, final long totalCopied,
			final String[] savepointUuids, final String reason) {
		// The second amount is one and a half times the copied amount, cut to a whole number: 1000
		// copied gives 1500, and 3 gives 4.
		super(state, backupObject, totalCopied, (long) (totalCopied * 1.5), savepointUuids, reason);
	}
}
