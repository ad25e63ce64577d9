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
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixBackupJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.vmware.VmwareHostEmulator;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Job emulator of the Nutanix AHV plugin. It backs machines up into the emulated repositories (the disks' data as
 * files of the repository folder, a savepoint in its metadata), recovers them from repositories and tapes onto the
 * emulated hosts (keyed by the cluster's address) and runs backup copies of Nutanix AHV backups between repositories
 * and tapes, through the shared emulator metadata; other jobs of this plugin are not emulated.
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
					request.getJobStopListener(), request.getJobEventListener(), request);
		}
		if (request.getJob() instanceof NutanixBackupRecoveryJob j) {
			return doRecovery(new Recovery(j.getTargetVmName(), j.getSourceBackupObject(), j.getSourceSavepointIdentifier(),
					j.getTargetCluster(), j.getTargetVm(), j.getCustomState(), Boolean.TRUE.equals(j.getPowerVmOn())),
					j.getSourceBackupRepository(), request);
		}
		if (request.getJob() instanceof NutanixTapeBackupRecoveryJob j) {
			return doRecovery(new Recovery(j.getTargetVmName(), j.getSourceBackupObject(), j.getSourceSavepointIdentifier(),
					j.getTargetCluster(), j.getTargetVm(), j.getCustomState(), j.isLastRecoveryPoint() && Boolean.TRUE.equals(j.getPowerVmOn())),
					j.getSourceBackupDataStorage(), request);
		}
		throw new FeatureNotSupportedException("Nutanix AHV emulator does not run " + request.getJob().getClass().getSimpleName());
	}

	/**
	 * What a recovery from a repository or a tape asks: the savepoint of the backup, and the machine on the target
	 * cluster it goes into (the one of an earlier pass of the chain in the custom state, the job's existing target, or
	 * a new one).
	 */
	private record Recovery(String targetVmName, JobObjectInfo backupObject, String savepointUuid, String targetCluster,
			JobObjectInfo targetVm, byte[] customState, boolean powerOn) {
	}

	/**
	 * Recovers the machine from the savepoint in the repository or on the cartridge (source) onto the emulated host of
	 * the target cluster, reporting the machine as the custom state and in the final report.
	 */
	private ExtendedCallResult doRecovery(final Recovery recovery, final Object source, final ExecuteJobRequest request) {
		log.info("Emulator: Nutanix AHV recovery of '" + recovery.targetVmName() + "' from savepoint " + recovery.savepointUuid());
		request.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		final String boUuid = recovery.backupObject() == null ? null : recovery.backupObject().getIdentifier();
		try {
			final AbstractPluginSavepoint savepoint = source instanceof PluginBackupRepository repository
					? findSavepoint(repository, boUuid, recovery.savepointUuid())
					: findTapeSavepoint(source, boUuid, recovery.savepointUuid());
			if (savepoint == null) {
				request.getJobEventListener().create(NotificationService.ID.error18, RoleHint.source(),
						LocalizedStringHint.of("services.jobrunner.jo.action.savepoint.not.found", recovery.savepointUuid())).post();
				request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.FAILED, null, 0, "savepoint not found"));
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			final long copied = copy(request.getJobProgressListener(), request.getJobStopListener(),
					Math.max(2, savepoint.getVirtualDisks() == null ? 0 : savepoint.getVirtualDisks().size()), 500);
			if (copied < 0) {
				request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.STOPPED, null, 0, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			final String earlier = recovery.customState() == null ? null : new String(recovery.customState(), StandardCharsets.UTF_8);
			final String vm;
			if (earlier != null && VmwareHostEmulator.getVm(recovery.targetCluster(), earlier) != null) {
				vm = earlier;
				if (recovery.powerOn()) {
					// the machine of an earlier pass was left powered off: the last pass starts it
					VmwareHostEmulator.powerOn(recovery.targetCluster(), vm);
				}
			} else if (recovery.targetVm() != null && recovery.targetVm().getIdentifier() != null
					&& VmwareHostEmulator.getVm(recovery.targetCluster(), recovery.targetVm().getIdentifier()) != null) {
				vm = recovery.targetVm().getIdentifier();
			} else {
				vm = VmwareHostEmulator.createVm(recovery.targetCluster(), UUID.randomUUID().toString(), recovery.targetVmName(),
						boUuid, savepoint.getUuid(), recovery.powerOn(), false, null, null).getMorId();
			}
			request.getCustomStateListener().report(vm.getBytes(StandardCharsets.UTF_8));
			request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.SUCCEEDED, vm, copied, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Nutanix AHV recovery failed", t);
			request.getJobEventListener().create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t),
					RoleHint.target()).post();
			request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.FAILED, null, 0, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Final report of a Nutanix AHV recovery.
	 */
	static class RecoveryFinished extends AbstractFinishedJobStateInfo implements NutanixBackupRecoveryFinishedJobStateInfo {
		private final String vm;

		RecoveryFinished(final Job.JobState state, final String vm, final long copied, final String reason) {
			super(state, copied, (long) (copied * 1.5), reason);
			this.vm = vm;
		}

		@Override
		public String getRecoveredVmIdentifier() {
			return vm;
		}
	}
}
