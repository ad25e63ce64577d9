/*
 * execute picks a handler by the job's runtime type. Apart from discard, each handler follows the
 * same pattern: report RUNNING, find its source (a live machine or a savepoint), run the stepped
 * copy, and pick or create the machine on the target host through HypervService. Replication picks
 * its machine before the copy; the other handlers pick it after. The machine's identifier goes out
 * as UTF-8 bytes to the custom state listener and inside a typed finished-state object sent to the
 * progress listener. A missing input posts error18 and returns failed(false, …); a thrown
 * Throwable posts error17, reports FAILED with its message and returns failed(true, …); a negative
 * copy result reports STOPPED. Tape recovery reads back the identifier its previous call wrote to
 * the custom state.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervTapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.HypervVmBootFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.HypervVmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.HypervReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.HypervReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.vmware.job.VmwareJobEmulatorService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.services.HypervService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Job emulator of the Hyper-V plugin. Backups write the machine's disks into the emulated repository as a savepoint,
 * and a recovery from a savepoint makes the machine on the emulated target host. Backup copies of Hyper-V backups go
 * through the shared emulator metadata.
 * Replications keep a replica (named by a UUID, as Hyper-V names machines) on the emulated target host, its network
 * adapters where the job's mapping puts them, and add a restore point each run; a flash boot makes the machine of a
 * savepoint on the emulated target host, and with destroy set removes it. The hosts are the in-memory Hyper-V hosts of
 * the WS-Man stand-in ({@link HypervService}).
 */
public class HypervJobEmulatorService extends AbstractJobEmulatorService {

	/**
	 * Wait between two progress reports.
	 */
	static final int WAIT_PERIOD_MS = 500;

	public HypervJobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(final ExecuteJobRequest request) {
		logEventsWhenNoListener(request);
		// Backup copy is tested first, so a job that is also one of the Hyper-V types below takes
		// the shared backup-copy path.
		if (request.getJob() instanceof BackupCopyJob) {
			log.info("Emulator: Hyper-V backup copy " + request.getJob().getName());
			return doBackupCopy((BackupCopyJob) request.getJob(), request.getJobProgressListener(),
					request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener());
		} else if (request.getJob() instanceof HypervReplicationJob job) {
			return doReplication(job, request);
		} else if (request.getJob() instanceof HypervBackupJob j) {
			// The adapters are read from the source host before the backup starts, and every
			// savepoint this run writes carries that list; a null source VM passes null for the
			// identifier and the name.
			return doVmBackup(new VmBackup(j.getName(), j.getTargetBackupRepository(), j.getTargetBackupObject(),
					j.getSourceVm() == null ? null : j.getSourceVm().getIdentifier(),
					j.getSourceVm() == null ? null : j.getSourceVm().getName(), j.getDisks(), j.isFullBackup(),
					j.getSourceVmMetadata()), backupKind(nicsOf(j.getSourceHost(), j.getSourceVm() == null ? null : j.getSourceVm().getIdentifier())),
					request.getJobProgressListener(), request.getCustomStateListener(),
					request.getJobStopListener(), request.getJobEventListener(), request);
		} else if (request.getJob() instanceof HypervBackupRecoveryJob job) {
			return doRecovery(job, request);
		} else if (request.getJob() instanceof HypervTapeBackupRecoveryJob job) {
			return doTapeRecovery(job, request);
		} else if (request.getJob() instanceof HypervVmBootJob job) {
			// One job type covers both directions: with destroy set, no copy runs and the named
			// machine is removed.
			return job.isDestroy() ? doDiscard(job, request.getJobProgressListener()) : doBoot(job, request);
		}
		// An unknown job type throws instead of returning a failed result, so no finished state is
		// reported for it.
		throw new FeatureNotSupportedException("Hyper-V emulator does not run " + request.getJob().getClass().getSimpleName());
	}

	/**
	 * Replicates either a live machine or a backup savepoint into a replica on the target host,
	 * and ends each successful run with one new snapshot as its restore point.
	 */
	private ExtendedCallResult doReplication(final HypervReplicationJob job, final ExecuteJobRequest request) {
		final JobProgressListener progress = request.getJobProgressListener();
		log.info("Emulator: Hyper-V replication of " + job.getSourceVm() + " to '" + job.getTargetVmName() + "' on " + job.getTargetHost());
		// RUNNING goes out before any check, so even the early failure below is preceded by a
		// start report.
		progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		final String sourceVm = job.getSourceVm() == null ? null : job.getSourceVm().getIdentifier();
		// With neither a live source nor a savepoint identifier there is nothing to copy; unlike
		// the catch path, the failure is returned with false as its first argument.
		if (sourceVm == null && job.getSourceSavepointIdentifier() == null) {
			request.getJobEventListener().create(NotificationService.ID.error18, RoleHint.source(),
					LocalizedStringHint.of("common.error.empty.value", "sourceVm")).post();
			// Failure reports carry an empty restore point array, not null.
			progress.report(new ReplicationFinished(Job.JobState.FAILED, null, new String[0], 0, "no source machine"));
			return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
		}
		try {
			// a replication from a backup reads the recovery point the job names from the repository, and makes the replica
			// with the point's adapters
			final AbstractPluginSavepoint point = sourceVm != null ? null : findSavepoint(job.getSourceBackupRepository(),
					job.getSourceBackupObject() == null ? null : job.getSourceBackupObject().getIdentifier(), job.getSourceSavepointIdentifier());
			// A live source leaves point null on purpose, so a missing savepoint is only an error
			// for a replication from a backup; the exception lands in the catch below.
			if (sourceVm == null && point == null) {
				throw new IllegalStateException("savepoint " + job.getSourceSavepointIdentifier() + " not found");
			}
			// Three cases: an existing target VM the host still has is reused; a backup source
			// creates a machine with the savepoint's adapters mapped; a live source creates one
			// from the source host's machine. A new replica gets a random UUID as its identifier,
			// and it is always created powered off.
			final String replica = job.getTargetVm() != null && job.getTargetVm().getIdentifier() != null
					&& HypervService.findVirtualMachine(job.getTargetHost(), job.getTargetVm().getIdentifier()) != null
					? job.getTargetVm().getIdentifier()
					: point != null ? HypervService.createVirtualMachine(job.getTargetHost(), UUID.randomUUID().toString(), job.getTargetVmName(),
							false, job.getTargetPath(), VmwareJobEmulatorService.nicsFrom(point, job.getVnicMapping()), false).getInstanceId()
					: HypervService.createVirtualMachine(job.getTargetHost(), UUID.randomUUID().toString(), job.getTargetVmName(), false,
							Map.of(), job.getSourceHost(), sourceVm, job.getVnicMapping(), job.getTargetPath()).getInstanceId();
			// an existing target (a failback writes into the original VM) gets its adapters where the mapping puts them too
			HypervService.findVirtualMachine(job.getTargetHost(), replica).connectNetworkAdapters(job.getVnicMapping());
			// The replica is reported before the copy, so its identifier reaches the custom state
			// even when the run is then stopped.
			request.getCustomStateListener().report(replica.getBytes(StandardCharsets.UTF_8));
			// Copy steps follow the disk count, clamped to 2..4: 1 disk gives 2 steps, 3 disks
			// give 3, and 7 disks give 4.
			final long copied = copy(progress, request.getJobStopListener(), Math.max(2, Math.min(job.getDisksToProcess(), 4)));
			if (copied < 0) {
				// A stopped run keeps the replica (it is not removed) but adds no restore point.
				progress.report(new ReplicationFinished(Job.JobState.STOPPED, replica, new String[0], 0, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			// The snapshot is named after the job, and its InstanceID becomes the single savepoint
			// identifier of the report.
			final String restorePoint = HypervService.findVirtualMachine(job.getTargetHost(), replica).createSnapshot(job.getName()).getInstanceID();
			progress.report(new ReplicationFinished(Job.JobState.SUCCEEDED, replica, new String[] {restorePoint}, copied, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Hyper-V replication failed", t);
			// A Throwable that is not an Exception, such as an Error, is wrapped so the event gets
			// an Exception.
			request.getJobEventListener().create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t),
					RoleHint.target()).post();
			// The failure report names no replica, even when one was already created above.
			progress.report(new ReplicationFinished(Job.JobState.FAILED, null, new String[0], 0, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Flash boot always creates a new machine from the savepoint; unlike recovery, it never reuses
	 * the job's target VM.
	 */
	private ExtendedCallResult doBoot(final HypervVmBootJob job, final ExecuteJobRequest request) {
		final JobProgressListener progress = request.getJobProgressListener();
		log.info("Emulator: Hyper-V flash boot of '" + job.getTargetVmName() + "' from savepoint " + job.getSavepointUuid());
		progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		try {
			final AbstractPluginSavepoint savepoint = findSavepoint(job);
			// A missing savepoint is reported through the event and the progress listener, and
			// returns without entering the catch path.
			if (savepoint == null) {
				request.getJobEventListener().create(NotificationService.ID.error18, RoleHint.source(),
						LocalizedStringHint.of("services.jobrunner.jo.action.savepoint.not.found", job.getSavepointUuid())).post();
				progress.report(new BootFinished(Job.JobState.FAILED, null, "savepoint not found"));
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			// The copy runs in a fixed two steps, whatever the savepoint's disk count.
			if (copy(progress, request.getJobStopListener(), 2) < 0) {
				progress.report(new BootFinished(Job.JobState.STOPPED, null, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			// The folder argument is null here, so the job's target path is not used. Power-on and
			// new-MAC apply only for Boolean.TRUE, so a null flag counts as false.
			final String vm = HypervService.createVirtualMachine(job.getTargetHost(), UUID.randomUUID().toString(),
					job.getTargetVmName(), Boolean.TRUE.equals(job.getPowerVmOn()), null, VmwareJobEmulatorService.nicsFrom(savepoint, job.getVnicMapping()),
					Boolean.TRUE.equals(job.getGenerateMac())).getInstanceId();
			// The custom state is written only once the machine exists; a stopped or failed boot
			// leaves it untouched.
			request.getCustomStateListener().report(vm.getBytes(StandardCharsets.UTF_8));
			progress.report(new BootFinished(Job.JobState.SUCCEEDED, vm, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Hyper-V flash boot failed", t);
			request.getJobEventListener().create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t),
					RoleHint.target()).post();
			progress.report(new BootFinished(Job.JobState.FAILED, null, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Recovery from a savepoint: into the existing machine of the job when the host has it, else as a new machine
	 * (named by a UUID) on the emulated target host, in the job's target folder, with the savepoint's adapters where the
	 * job's NIC mapping puts them (else on their own switches), their backed-up MACs unless the job asks for new ones.
	 */
	private ExtendedCallResult doRecovery(final HypervBackupRecoveryJob job, final ExecuteJobRequest request) {
		final JobProgressListener progress = request.getJobProgressListener();
		log.info("Emulator: Hyper-V recovery of '" + job.getTargetVmName() + "' from savepoint " + job.getSourceSavepointIdentifier());
		progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		try {
			final AbstractPluginSavepoint savepoint = findSavepoint(job.getSourceBackupRepository(),
					job.getSourceBackupObject() == null ? null : job.getSourceBackupObject().getIdentifier(), job.getSourceSavepointIdentifier());
			if (savepoint == null) {
				request.getJobEventListener().create(NotificationService.ID.error18, RoleHint.source(),
						LocalizedStringHint.of("services.jobrunner.jo.action.savepoint.not.found", job.getSourceSavepointIdentifier())).post();
				progress.report(new RecoveryFinished(Job.JobState.FAILED, null, 0, "savepoint not found"));
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			// Steps equal the savepoint's disk count, with no upper bound but at least 2: a null
			// list or 1 disk gives 2 steps, and 5 disks give 5.
			final long copied = copy(progress, request.getJobStopListener(), Math.max(2, savepoint.getVirtualDisks() == null ? 0 : savepoint.getVirtualDisks().size()));
			if (copied < 0) {
				progress.report(new RecoveryFinished(Job.JobState.STOPPED, null, 0, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			// The machine is chosen only after the copy, so a stopped recovery creates nothing on
			// the target host.
			final String vm = job.getTargetVm() != null && job.getTargetVm().getIdentifier() != null
					&& HypervService.findVirtualMachine(job.getTargetHost(), job.getTargetVm().getIdentifier()) != null
					? job.getTargetVm().getIdentifier()
					: HypervService.createVirtualMachine(job.getTargetHost(), UUID.randomUUID().toString(), job.getTargetVmName(),
							Boolean.TRUE.equals(job.getPowerVmOn()), job.getTargetPath(), VmwareJobEmulatorService.nicsFrom(savepoint, job.getVnicMapping()),
							Boolean.TRUE.equals(job.getGenerateMac())).getInstanceId();
			request.getCustomStateListener().report(vm.getBytes(StandardCharsets.UTF_8));
			progress.report(new RecoveryFinished(Job.JobState.SUCCEEDED, vm, copied, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Hyper-V recovery failed", t);
			request.getJobEventListener().create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t),
					RoleHint.target()).post();
			progress.report(new RecoveryFinished(Job.JobState.FAILED, null, 0, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Recovery from a savepoint on a tape cartridge, one savepoint of the chain a call: the first call makes the
	 * machine (or takes the job's existing one) in the job's target folder, its adapters as a recovery's, reports it as
	 * the custom state, and the following calls of the chain
	 * write into the machine of the custom state; the last call starts it when the job asks for power-on.
	 */
	private ExtendedCallResult doTapeRecovery(final HypervTapeBackupRecoveryJob job, final ExecuteJobRequest request) {
		final JobProgressListener progress = request.getJobProgressListener();
		log.info("Emulator: Hyper-V recovery of '" + job.getTargetVmName() + "' from savepoint " + job.getSourceSavepointIdentifier()
				+ " on tape (last: " + job.isLastRecoveryPoint() + ")");
		progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		try {
			final AbstractPluginSavepoint savepoint = findTapeSavepoint(job.getSourceBackupDataStorage(),
					job.getSourceBackupObject() == null ? null : job.getSourceBackupObject().getIdentifier(), job.getSourceSavepointIdentifier());
			if (savepoint == null) {
				request.getJobEventListener().create(NotificationService.ID.error18, RoleHint.source(),
						LocalizedStringHint.of("services.jobrunner.jo.action.savepoint.not.found", job.getSourceSavepointIdentifier())).post();
				progress.report(new TapeRecoveryFinished(Job.JobState.FAILED, null, 0, "savepoint not found"));
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			final long copied = copy(progress, request.getJobStopListener(), Math.max(2, savepoint.getVirtualDisks() == null ? 0 : savepoint.getVirtualDisks().size()));
			if (copied < 0) {
				progress.report(new TapeRecoveryFinished(Job.JobState.STOPPED, null, 0, "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			// Decoded as UTF-8, the same encoding the previous call used to write it.
			final String earlier = job.getCustomState() == null ? null : new String(job.getCustomState(), StandardCharsets.UTF_8);
			final String vm;
			// The machine from an earlier call takes precedence over the job's target VM. If the
			// host no longer has it, the choice falls through to the next cases.
			if (earlier != null && HypervService.findVirtualMachine(job.getTargetHost(), earlier) != null) {
				vm = earlier;
				if (job.isLastRecoveryPoint() && Boolean.TRUE.equals(job.getPowerVmOn())) {
					// the machine of an earlier pass was left powered off: the last pass starts it
					HypervService.findVirtualMachine(job.getTargetHost(), vm).requestStateChange(Msvm_ComputerSystem.ENABLED_STATE_ENABLED);
				}
			} else if (job.getTargetVm() != null && job.getTargetVm().getIdentifier() != null
					&& HypervService.findVirtualMachine(job.getTargetHost(), job.getTargetVm().getIdentifier()) != null) {
				vm = job.getTargetVm().getIdentifier();
			} else {
				// A new machine is powered on only when this is the last point, so a one-point
				// chain (first and last at once) creates it running.
				vm = HypervService.createVirtualMachine(job.getTargetHost(), UUID.randomUUID().toString(), job.getTargetVmName(),
						job.isLastRecoveryPoint() && Boolean.TRUE.equals(job.getPowerVmOn()), job.getTargetPath(),
						VmwareJobEmulatorService.nicsFrom(savepoint, job.getVnicMapping()), Boolean.TRUE.equals(job.getGenerateMac())).getInstanceId();
			}
			// Written on every call, so the next call of the chain finds the same machine.
			request.getCustomStateListener().report(vm.getBytes(StandardCharsets.UTF_8));
			progress.report(new TapeRecoveryFinished(Job.JobState.SUCCEEDED, vm, copied, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Hyper-V recovery from tape failed", t);
			// Unlike the other handlers, the error event is tagged with the source role.
			request.getJobEventListener().create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t),
					RoleHint.source()).post();
			progress.report(new TapeRecoveryFinished(Job.JobState.FAILED, null, 0, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Discard reports no RUNNING state and runs no copy; removing a machine the host lacks still
	 * counts as success.
	 */
	private ExtendedCallResult doDiscard(final HypervVmBootJob job, final JobProgressListener progress) {
		final String vm = job.getTargetVm() == null ? null : job.getTargetVm().getIdentifier();
		try {
			final boolean removed = HypervService.removeVirtualMachine(job.getTargetHost(), vm);
			log.info("Emulator: Hyper-V discard of " + vm + (removed ? " done" : ": no such machine"));
			// Success names no machine; only the failure report below carries the identifier that
			// was asked for.
			progress.report(new BootFinished(Job.JobState.SUCCEEDED, null, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: Hyper-V discard of " + vm + " failed", t);
			progress.report(new BootFinished(Job.JobState.FAILED, vm, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Reports the data copy in the given number of steps; -1 when stopped.
	 */
	private static long copy(final JobProgressListener progress, final JobStopListener stop, final int steps) {
		return copy(progress, stop, steps, WAIT_PERIOD_MS);
	}

	/**
	 * Boot jobs name the backup object and savepoint by their UUID getters, while recovery jobs
	 * use identifier getters.
	 */
	private AbstractPluginSavepoint findSavepoint(final HypervVmBootJob job) {
		return findSavepoint(job.getSourceBackupRepository(), job.getBackupObjectUuid(), job.getSavepointUuid());
	}

	/**
	 * Final report of a Hyper-V replication run.
	 */
	static class ReplicationFinished extends AbstractFinishedJobStateInfo implements HypervReplicationFinishedJobStateInfo {
		private final String replica;
		private final String[] restorePoints;

		ReplicationFinished(final Job.JobState state, final String replica, final String[] restorePoints, final long copied,
				final String reason) {
			// Same 1.5 rule as the other final reports: 2000 copied gives 3000 uncompressed.
			super(state, copied, (long) (copied * 1.5), reason);
			this.replica = replica;
			this.restorePoints = restorePoints;
		}

		@Override
		public String getReplicaVmIdentifier() {
			return replica;
		}

		@Override
		public String[] getSavepointIdentifiers() {
			return restorePoints;
		}
	}

	/**
	 * A Hyper-V backup writes Hyper-V backup objects and savepoints, each savepoint with the machine's network adapters.
	 */
	static VmBackupKind backupKind(final List<PboNic> nics) {
		return new VmBackupKind() {
			@Override
			public AbstractPluginBackupObject newBackupObject() {
				return new HypervPluginBackupObject();
			}

			@Override
			public AbstractPluginSavepoint newSavepoint(final String vmIdentifier) {
				// Every savepoint made by this kind gets the same nics list, read once when the
				// kind was built.
				return new HypervPluginSavepoint().setVmIdentifier(vmIdentifier).setVirtualNics(nics);
			}

			@Override
			public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
					final String[] savepointUuids, final String reason) {
				return new HypervVmBackupFinishedJobStateInfoImpl(state, bo, copied, savepointUuids, reason);
			}
		};
	}

	/**
	 * The network adapters of the machine on the Hyper-V host of the stand-in, as the program reads them: by MAC, name and
	 * switch (GUID).
	 */
	private static List<PboNic> nicsOf(final String host, final String vmId) {
		final List<PboNic> nics = new ArrayList<>();
		try {
			final Msvm_ComputerSystem vm = HypervService.findVirtualMachine(host, vmId);
			// An unknown machine yields an empty adapter list instead of an error.
			for (Msvm_SyntheticEthernetPortSettingData nic : vm == null ? List.<Msvm_SyntheticEthernetPortSettingData>of() : vm.getNetworkAdapters()) {
				// The MAC address serves as both the adapter's identifier and its MAC, and the
				// switch ID becomes the network.
				nics.add(new PboNic().setIdentifier(nic.getAddress()).setMacAddress(nic.getAddress()).setName(nic.getElementName())
						.setNetwork(nic.getSwitchId()));
			}
		} catch (HypervException e) {
			// a host the stand-in was never connected to
		}
		// On an exception, whatever adapters were already added are returned, so the list may be
		// partial or empty.
		return nics;
	}

	/**
	 * Final report of a Hyper-V recovery from a savepoint.
	 */
	static class RecoveryFinished extends AbstractFinishedJobStateInfo implements HypervBackupRecoveryFinishedJobStateInfo {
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

	/**
	 * Final report of a Hyper-V recovery from tape.
	 */
	static class TapeRecoveryFinished extends AbstractFinishedJobStateInfo implements HypervTapeBackupRecoveryFinishedJobStateInfo {
		private final String vm;

		TapeRecoveryFinished(final Job.JobState state, final String vm, final long copied, final String reason) {
			super(state, copied, (long) (copied * 1.5), reason);
			this.vm = vm;
		}

		@Override
		public String getRecoveredVmIdentifier() {
			return vm;
		}
	}

	/**
	 * Final report of a Hyper-V flash boot or discard.
	 */
	static class BootFinished extends AbstractFinishedJobStateInfo implements HypervVmBootFinishedJobStateInfo {
		private final String vm;

		BootFinished(final Job.JobState state, final String vm, final String reason) {
			// Boot and discard report zero copied and zero uncompressed bytes.
			super(state, 0L, 0L, reason);
			this.vm = vm;
		}

		@Override
		public String getRecoveredVmIdentifier() {
			return vm;
		}
	}
}
