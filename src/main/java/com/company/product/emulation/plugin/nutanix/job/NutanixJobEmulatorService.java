package com.company.product.emulation.plugin.nutanix.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixBackupJob;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

/**
 * Job emulator of the Nutanix AHV plugin. It backs machines up into the emulated repositories (the disks' data as
 * files of the repository folder, a savepoint in its metadata) and runs backup copies of Nutanix AHV backups between
 * repositories and tapes, through the shared emulator metadata; other jobs of this plugin are not emulated.
 */
public class NutanixJobEmulatorService extends AbstractJobEmulatorService {

	/**
	 * A Nutanix AHV backup writes Nutanix backup objects and savepoints.
	 */
	static final VmBackupKind BACKUP_KIND = new VmBackupKind() {
		@Override
		public AbstractPluginBackupObject newBackupObject() {
			return new NutanixPluginBackupObject();
		}

		@Override
		public AbstractPluginSavepoint newSavepoint(final String vmIdentifier) {
			return new NutanixPluginSavepoint().setVmIdentifier(vmIdentifier);
		}

		@Override
		public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
				final String[] savepointUuids, final String reason) {
			return new NutanixVmBackupFinishedJobStateInfoImpl(state, bo, copied, savepointUuids, reason);
		}
	};

	public NutanixJobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(final ExecuteJobRequest request) {
		logEventsWhenNoListener(request);
		if (request.getJob() instanceof BackupCopyJob) {
			log.info("Emulator: Nutanix AHV backup copy " + request.getJob().getName());
			return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(),
					request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		}
		if (request.getJob() instanceof NutanixBackupJob j) {
			return doVmBackup(new VmBackup(j.getName(), j.getTargetBackupRepository(), j.getTargetBackupObject(),
					j.getSourceVm() == null ? null : j.getSourceVm().getIdentifier(),
					j.getSourceVm() == null ? null : j.getSourceVm().getName(), j.getDisks(), j.isFullBackup(),
					j.getSourceVmMetadata()), BACKUP_KIND, request.getJobProgressListener(), request.getCustomStateListener(),
					request.getJobStopListener(), request.getJobEventListener());
		}
		throw new FeatureNotSupportedException("Nutanix AHV emulator does not run " + request.getJob().getClass().getSimpleName());
	}
}
