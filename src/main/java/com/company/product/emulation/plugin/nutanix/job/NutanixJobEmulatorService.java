package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

/**
 * Job emulator of the Nutanix AHV plugin. It runs backup copies of Nutanix AHV backups between repositories and tapes,
 * through the shared emulator metadata; other jobs of this plugin are not emulated.
 */
public class NutanixJobEmulatorService extends AbstractJobEmulatorService {

	public NutanixJobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(final ExecuteJobRequest request) {
		if (request.getJob() instanceof BackupCopyJob) {
			log.info("Emulator: Nutanix AHV backup copy " + request.getJob().getName());
			return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(),
					request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		}
		throw new FeatureNotSupportedException("Nutanix AHV emulator does not run " + request.getJob().getClass().getSimpleName());
	}
}
