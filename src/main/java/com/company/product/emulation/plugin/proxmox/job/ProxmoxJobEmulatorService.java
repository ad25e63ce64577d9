package com.company.product.emulation.plugin.proxmox.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxBackupJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.ProxmoxBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.ProxmoxTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.ProxmoxVmBootFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.ProxmoxVmBootJob;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginSavepoint;
import com.company.product.emulation.common.job.AbstractBackupFinishedJobStateInfo;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Job emulator of the Proxmox VE plugin. It backs machines up into the emulated repositories (the disks' data as
 * files of the repository folder, a savepoint in its metadata), copies backups between repositories, boots machines from a repository's savepoint (flash
 * boot) and discards them, and recovers machines from savepoints on tape onto a node of the Proxmox VE
 * server the job names: the machine is made (or found again) on the server through its API, the disk data being
 * emulated; other jobs of this plugin are not emulated.
 */
public class ProxmoxJobEmulatorService extends AbstractJobEmulatorService {

	/**
	 * A Proxmox VE backup writes Proxmox backup objects and savepoints.
	 */
	static final VmBackupKind BACKUP_KIND = new VmBackupKind() {
		@Override
		public AbstractPluginBackupObject newBackupObject() {
			return new ProxmoxPluginBackupObject();
		}

		@Override
		public AbstractPluginSavepoint newSavepoint(final String vmIdentifier) {
			return new ProxmoxPluginSavepoint().setVmIdentifier(vmIdentifier);
		}

		@Override
		public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
				final String[] savepointUuids, final String reason) {
			return new BackupFinished(state, bo, copied, savepointUuids, reason);
		}
	};

	public ProxmoxJobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(final ExecuteJobRequest request) {
		logEventsWhenNoListener(request);
		if (request.getJob() instanceof BackupCopyJob j) {
			log.info("Emulator: Proxmox VE backup copy " + j.getName());
			return doBackupCopy(j, request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(),
					request.getJobEventListener());
		}
		if (request.getJob() instanceof ProxmoxBackupJob j) {
			return doVmBackup(new VmBackup(j.getName(), j.getTargetBackupRepository(), j.getTargetBackupObject(),
					j.getSourceVm() == null ? null : j.getSourceVm().getIdentifier(),
					j.getSourceVm() == null ? null : j.getSourceVm().getName(), j.getDisks(), j.isFullBackup(),
					j.getSourceVmMetadata() == null ? null : SerializationUtils.getSharedGsonNonPrettyInstance().toJson(j.getSourceVmMetadata())
							.getBytes(StandardCharsets.UTF_8)), BACKUP_KIND, request.getJobProgressListener(), request.getCustomStateListener(),
					request.getJobStopListener(), request.getJobEventListener(), request);
		}
		if (request.getJob() instanceof ProxmoxVmBootJob j) {
			return j.isDestroy() ? doDiscard(j, request) : doBoot(j, request);
		}
		if (request.getJob() instanceof ProxmoxTapeBackupRecoveryJob j) {
			return doTapeRecovery(j, request);
		}
		throw new FeatureNotSupportedException("Proxmox VE emulator does not run " + request.getJob().getClass().getSimpleName());
	}

	/**
	 * Reads the savepoint from the cartridge and writes it into the machine of an earlier pass of the chain (custom
	 * state), the job's existing target, or a new machine on the target node; reports the machine's VM id as the
	 * custom state and in the final report.
	 */
	private ExtendedCallResult doTapeRecovery(final ProxmoxTapeBackupRecoveryJob job, final ExecuteJobRequest request) {
		log.info("Emulator: Proxmox VE recovery of '" + job.getTargetVmName() + "' from savepoint " + job.getSourceSavepointIdentifier());
		request.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		try {
			final AbstractPluginSavepoint savepoint = findTapeSavepoint(job.getSourceBackupDataStorage(),
					job.getSourceBackupObject() == null ? null : job.getSourceBackupObject().getIdentifier(), job.getSourceSavepointIdentifier());
			if (savepoint == null) {
				request.getJobEventListener().create(NotificationService.ID.error18, RoleHint.source(),
						LocalizedStringHint.of("services.jobrunner.jo.action.savepoint.not.found", job.getSourceSavepointIdentifier())).post();
				request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.FAILED, null, 0, "savepoint not found"));
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			final long copied = copy(request.getJobProgressListener(), request.getJobStopListener(),
					Math.max(2, savepoint.getVirtualDisks() == null ? 0 : savepoint.getVirtualDisks().size()), 500);
			if (copied < 0) {
				request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.STOPPED, null, 0, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			final ProxmoxHypervisorHostInfo hostInfo = job.getTargetHostInfo();
			final String vmId;
			try (ProxmoxService service = connect(hostInfo)) {
				final String earlier = job.getCustomState() == null ? null : new String(job.getCustomState(), StandardCharsets.UTF_8);
				if (exists(service, job.getTargetNode(), earlier, job.getTargetVmName())) {
					vmId = earlier;
				} else if (job.getTargetVm() != null && exists(service, job.getTargetNode(), job.getTargetVm().getIdentifier(), null)) {
					vmId = job.getTargetVm().getIdentifier();
				} else {
					final Map<String, String> options = new LinkedHashMap<>();
					options.put("name", job.getTargetVmName());
					if (job.getTargetStorage() != null) {
						options.put("scsi0", job.getTargetStorage() + ":32");
					}
					if (job.getTargetPool() != null) {
						options.put("pool", job.getTargetPool());
					}
					vmId = createVm(service, job.getTargetNode(), options);
				}
				if (job.isLastRecoveryPoint() && Boolean.TRUE.equals(job.getPowerVmOn())) {
					service.powerOnVm(new VirtualMachineRequest(job.getTargetNode(), vmId));
				}
			}
			request.getCustomStateListener().report(vmId.getBytes(StandardCharsets.UTF_8));
			request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.SUCCEEDED, vmId, copied, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Proxmox VE recovery failed", t);
			request.getJobEventListener().create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t),
					RoleHint.target()).post();
			request.getJobProgressListener().report(new RecoveryFinished(Job.JobState.FAILED, null, 0, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Flash boot: the machine is made on the target node from the savepoint in the repository (the booted machine of
	 * an earlier run in the custom state is used again) and started as the job asks.
	 */
	private ExtendedCallResult doBoot(final ProxmoxVmBootJob job, final ExecuteJobRequest request) {
		log.info("Emulator: Proxmox VE flash boot of '" + job.getTargetVmName() + "' from savepoint " + job.getSavepointUuid());
		request.getJobProgressListener().report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		try {
			final AbstractPluginSavepoint savepoint = findSavepoint(job.getSourceBackupRepository(), job.getBackupObjectUuid(), job.getSavepointUuid());
			if (savepoint == null) {
				request.getJobEventListener().create(NotificationService.ID.error18, RoleHint.source(),
						LocalizedStringHint.of("services.jobrunner.jo.action.savepoint.not.found", job.getSavepointUuid())).post();
				request.getJobProgressListener().report(new BootFinished(Job.JobState.FAILED, null, "savepoint not found"));
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			if (copy(request.getJobProgressListener(), request.getJobStopListener(), 2, 500) < 0) {
				request.getJobProgressListener().report(new BootFinished(Job.JobState.STOPPED, null, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			final String vmId;
			try (ProxmoxService service = connect(job.getTargetHostInfo())) {
				final String earlier = job.getCustomState() == null ? null : new String(job.getCustomState(), StandardCharsets.UTF_8);
				if (exists(service, job.getTargetNode(), earlier, job.getTargetVmName())) {
					vmId = earlier;
				} else {
					final Map<String, String> options = new LinkedHashMap<>();
					options.put("name", job.getTargetVmName());
					if (job.getTargetPool() != null) {
						options.put("pool", job.getTargetPool());
					}
					vmId = createVm(service, job.getTargetNode(), options);
				}
				if (Boolean.TRUE.equals(job.getPowerVmOn())) {
					service.powerOnVm(new VirtualMachineRequest(job.getTargetNode(), vmId));
				}
			}
			request.getCustomStateListener().report(vmId.getBytes(StandardCharsets.UTF_8));
			request.getJobProgressListener().report(new BootFinished(Job.JobState.SUCCEEDED, vmId, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Proxmox VE flash boot failed", t);
			request.getJobProgressListener().report(new BootFinished(Job.JobState.FAILED, null, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Discard: the booted machine is removed from the server; the report names no machine once it is gone.
	 */
	private ExtendedCallResult doDiscard(final ProxmoxVmBootJob job, final ExecuteJobRequest request) {
		final String vmId = job.getTargetVm() == null ? null : job.getTargetVm().getIdentifier();
		try (ProxmoxService service = connect(job.getTargetHostInfo())) {
			if (exists(service, job.getTargetNode(), vmId, null)) {
				service.destroyVm(new VirtualMachineRequest(job.getTargetNode(), vmId), true, true);
			}
			log.info("Emulator: Proxmox VE discard of " + vmId + " done");
			request.getJobProgressListener().report(new BootFinished(Job.JobState.SUCCEEDED, null, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Proxmox VE discard of " + vmId + " failed", t);
			request.getJobProgressListener().report(new BootFinished(Job.JobState.FAILED, vmId, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	private static ProxmoxService connect(final ProxmoxHypervisorHostInfo hostInfo) {
		return new ProxmoxService(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword(), null);
	}

	/**
	 * Takes the server's next free VM id and makes the machine under it, one machine at a time: machines made at once
	 * (the verification boots of a job's VMs on one node) would otherwise all take the same id.
	 */
	private static synchronized String createVm(final ProxmoxService service, final String node, final Map<String, String> options)
			throws ProxmoxException {
		final Long next = service.getNextVmId();
		service.createVm(node, next, options);
		return String.valueOf(next);
	}

	/**
	 * Whether the machine is on the node, under the given name where one is given: a machine made by an earlier run may
	 * be gone, and its id taken by a machine made since for another.
	 */
	private static boolean exists(final ProxmoxService service, final String node, final String vmId, final String name) {
		if (vmId == null || !vmId.matches("\\d+")) {
			return false;
		}
		try {
			final String found = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(node, Long.valueOf(vmId))).getVmConfig().getName();
			return name == null || name.equals(found);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Final report of a Proxmox VE machine backup.
	 */
	static class BackupFinished extends AbstractBackupFinishedJobStateInfo {
		BackupFinished(final Job.JobState state, final AbstractPluginBackupObject backupObject, final long copied,
				final String[] savepointUuids, final String reason) {
			super(state, backupObject, copied, (long) (copied * 1.5), savepointUuids, reason);
		}
	}

	/**
	 * Final report of a Proxmox VE flash boot or its discard.
	 */
	static class BootFinished extends AbstractFinishedJobStateInfo implements ProxmoxVmBootFinishedJobStateInfo {
		private final String vm;

		BootFinished(final Job.JobState state, final String vm, final String reason) {
			super(state, 0L, 0L, reason);
			this.vm = vm;
		}

		@Override
		public String getRecoveredVmIdentifier() {
			return vm;
		}
	}

	/**
	 * Final report of a Proxmox VE recovery.
	 */
	static class RecoveryFinished extends AbstractFinishedJobStateInfo implements ProxmoxBackupRecoveryFinishedJobStateInfo {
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
