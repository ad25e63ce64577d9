/*
 * Runs the plugin's jobs without real infrastructure. execute picks a handler by the job's runtime
 * type, and each handler reports through the request's listeners, sleeps between progress steps
 * and returns an ExtendedCallResult. Recoveries and flash boots, from repositories or tape, are
 * reduced to a Recovery record. They find their savepoint through findSavepoint, then reuse or
 * create a machine on the emulated host and add it to the VsphereInventory. Replications reuse or
 * create a replica and add one restore point per run, while backups and backup copies go to the
 * parent's doVmBackup and doBackupCopy. Copied bytes grow linearly towards a total taken from the
 * savepoint or drawn at random, and the uncompressed amount is always reported as 1.5 times the
 * copied amount.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.api.plugin.misc.lock.ExclusiveLock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.vmware.job.backup.BackupJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.ReplicationJobImpl;
import com.company.product.emulation.plugin.vmware.realtime.RealtimeReplicationServiceEmulator;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.physical.job.backup.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.bmr.BareMetalRecoveryJob;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.dto.Triplet;
import com.company.product.emulation.common.job.AbstractFinishedJobStateInfo;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.emulation.plugin.vmware.VmwareHostEmulator;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Job emulator of the VMware plugin. Recoveries (from a repository or a tape, also of physical machine
 * backups) and flash boots look the savepoint up in the emulated repository or cartridge, make the machine
 * on the emulated target host ({@link VmwareHostEmulator}) and report timed, randomized progress; a flash
 * boot with destroy set removes the booted machine. Replications (also failbacks and the synchronisation of a
 * real-time replication) keep a replica on the emulated target host and add a restore point to it each run. Backups
 * write the machine's disks into the emulated repository as a savepoint the recoveries find. Backup copies go through
 * the shared emulator. A bare-metal recovery reads a physical backup's savepoint and writes its disks to the mapped
 * disks of the machine booted from the recovery media.
 */
public class VmwareJobEmulatorService extends AbstractJobEmulatorService {

	/**
	 * Wait between two progress reports of a recovery.
	 */
	static final int WAIT_PERIOD_MS = 1000;

	public VmwareJobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(final ExecuteJobRequest request) {
		// An inherited helper called before dispatch; the Cloud Director subclass calls it itself
		// when it bypasses this method for backups.
		logEventsWhenNoListener(request);
		final Job job = request.getJob();
		final JobProgressListener progress = request.getJobProgressListener();
		final JobStopListener stop = request.getJobStopListener();
		final JobCustomStateListener customState = request.getCustomStateListener();
		final PluginEventListener events = request.getJobEventListener();
		// Dispatch is by runtime type; a null job matches no branch and ends in the
		// FeatureNotSupportedException at the end.
		if (job instanceof BackupCopyJob backupCopyJob) {
			// When the listener is called, null source metadata is passed to it as an empty
			// string, and the metadata it returns replaces the job's before the copy runs.
			if (backupCopyJob.getBackupEncryptionInfo() != null && !backupCopyJob.getBackupEncryptionInfo().isHasEncryptedSource()
					&& request.getJobSavepointMetadataListener() != null) {
				// a plain source is written encrypted with the job's encryption, which the copy's point records
				backupCopyJob.setSourceSavepointMetadata(request.getJobSavepointMetadataListener().updateBackupEncryptionInfo(backupCopyJob,
						backupCopyJob.getSourceSavepointMetadata() == null ? "" : new String(backupCopyJob.getSourceSavepointMetadata(),
						java.nio.charset.StandardCharsets.UTF_8)));
			}
			// Backup copies run entirely in the parent's shared code.
			return doBackupCopy(backupCopyJob, progress, customState, stop, events);
		} else if (job instanceof BackupJobImpl j) {
			// nicsOf reads the source machine's adapters from the VsphereInventory by source host
			// and VM id, so every savepoint of this backup records them; a null host or VM gives
			// an empty list.
			return doVmBackup(new VmBackup(j.getName(), j.getTargetBackupRepository(), j.getTargetBackupObject(),
					j.getSourceVm() == null ? null : j.getSourceVm().getIdentifier(),
					j.getSourceVm() == null ? null : j.getSourceVm().getName(), j.getDisks(), j.isFullBackup(),
					j.getSourceVmMetadata()), backupKind(nicsOf(j.getSourceHostInfo() == null ? null : j.getSourceHostInfo().getHost(),
					j.getSourceVm() == null ? null : j.getSourceVm().getIdentifier())), progress, customState, stop, events, request);
		} else if (job instanceof PhysicalBackupJob j) {
			// the physical plugin's machine and file-level backups: the agent's disks, or each chosen path as one item
			return doVmBackup(new VmBackup(j.getName(), j.getTargetBackupRepository(), j.getTargetBackupObject(),
					j.getSourceMachine() == null ? null : j.getSourceMachine().getIdentifier(),
					j.getSourceMachine() == null ? null : j.getSourceMachine().getName(),
					j instanceof FileLevelBackupJob f ? toItems(f.getPaths()) : j.getDisks(), j.isFullBackup(),
					j.getSourceMachineMetadata()), PHYSICAL_BACKUP_KIND, progress, customState, stop, events, request);
		} else if (job instanceof ReplicationJobImpl j) {
			// Under the target host's lock when one is given; a lock failure is reported as a
			// failed replication report with no replica and no restore points, instead of the
			// recovery report the three-argument overload makes.
			return holdingTargetLock(j.getTargetHostInfo(), progress, () -> doReplication(j, progress, customState, stop, events,
					request.getJobSessionListener()), reason -> new ReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED, null,
					new String[0], 0L, 0L, reason));
		} else if (job instanceof BackupRecoveryJobImpl j) {
			// A repository recovery is not from tape and not a flash boot. Without mapping info,
			// the disk and NIC mappings, datastore and folder stay null, so placement falls back
			// to the target's datastore and folder.
			return doRecovery(new Recovery(j.getName(), j.getSourceBackupRepository(), j.getSourceBackupObject(),
					j.getSourceSavepointIdentifier(), j.getTargetHostInfo(), j.getTargetVm(), j.getTargetVmName(),
					j.getPowerVmOn(), false, false, j.getMappingInfo() == null ? null : j.getMappingInfo().getVdiskMapping(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getVnicMapping(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getConfigFileStorageMorId(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getFolderMorId(), j.getGenerateMac()), progress, customState, stop, events);
		} else if (job instanceof TapeBackupRecoveryJobImpl j) {
			// fromTape true makes finish send the tape report type; findSavepoint reads the tape
			// location through the tape emulator.
			return doRecovery(new Recovery(j.getName(), j.getSourceBackupDataStorage(), j.getSourceBackupObject(),
					j.getSourceSavepointIdentifier(), j.getTargetHostInfo(), j.getTargetVm(), j.getTargetVmName(),
					j.getPowerVmOn(), true, false, j.getMappingInfo() == null ? null : j.getMappingInfo().getVdiskMapping(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getVnicMapping(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getConfigFileStorageMorId(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getFolderMorId(), j.getGenerateMac()), progress, customState, stop, events);
		} else if (job instanceof PhysicalToVmwareBackupRecoveryJob j) {
			// The physical-machine mapping arrives as a list of DiskMappingInfo, which toMap turns
			// into a source disk to target storage map.
			return doRecovery(new Recovery(j.getName(), j.getSourceBackupRepository(), j.getSourceBackupObject(),
					j.getSourceSavepointIdentifier(), j.getTargetHostInfo(), j.getTargetVm(), j.getTargetVmName(),
					j.getPowerVmOn(), false, false, j.getMappingInfo() == null ? null : toMap(j.getMappingInfo().getDiskMapping()),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getVnicMapping(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getConfigFileStorageMorId(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getFolderMorId(), j.getGenerateMac()), progress, customState, stop, events);
		} else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob j) {
			// As the physical recovery above, read from tape.
			return doRecovery(new Recovery(j.getName(), j.getSourceBackupDataStorage(), j.getSourceBackupObject(),
					j.getSourceSavepointIdentifier(), j.getTargetHostInfo(), j.getTargetVm(), j.getTargetVmName(),
					j.getPowerVmOn(), true, false, j.getMappingInfo() == null ? null : toMap(j.getMappingInfo().getDiskMapping()),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getVnicMapping(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getConfigFileStorageMorId(),
					j.getMappingInfo() == null ? null : j.getMappingInfo().getFolderMorId(), j.getGenerateMac()), progress, customState, stop, events);
		} else if (job instanceof VmBootJobImpl j) {
			// With destroy set, the machine booted earlier is removed. Otherwise the boot runs as
			// a two-step recovery under the target lock, with the backup object known only by its
			// uuid and named after the target VM.
			return j.isDestroy()
					? doDiscard(j.getTargetHostInfo(), j.getTargetVm(), progress)
					: holdingTargetLock(j.getTargetHostInfo(), progress, () -> doRecovery(new Recovery(j.getName(), j.getSourceBackupRepository(),
							new JobObjectInfo(j.getBackupObjectUuid(), j.getTargetVmName()), j.getSavepointUuid(),
							j.getTargetHostInfo(), j.getTargetVm(), j.getTargetVmName(), j.getPowerVmOn(), false, true,
							j.getMappingInfo() == null ? null : j.getMappingInfo().getVdiskMapping(),
							j.getMappingInfo() == null ? null : j.getMappingInfo().getVnicMapping(),
							j.getMappingInfo() == null ? null : j.getMappingInfo().getConfigFileStorageMorId(),
							j.getMappingInfo() == null ? null : j.getMappingInfo().getFolderMorId(), j.getGenerateMac()), progress, customState, stop, events));
		} else if (job instanceof PhysicalToVmwareBootJob j) {
			// The same flash boot for a physical backup, with its DiskMappingInfo list converted;
			// this branch does not take the target lock.
			return j.isDestroy()
					? doDiscard(j.getTargetHostInfo(), j.getTargetVm(), progress)
					: doRecovery(new Recovery(j.getName(), j.getSourceBackupRepository(),
							new JobObjectInfo(j.getBackupObjectUuid(), j.getTargetVmName()), j.getSavepointUuid(),
							j.getTargetHostInfo(), j.getTargetVm(), j.getTargetVmName(), j.getPowerVmOn(), false, true,
							j.getMappingInfo() == null ? null : toMap(j.getMappingInfo().getDiskMapping()),
							j.getMappingInfo() == null ? null : j.getMappingInfo().getVnicMapping(),
							j.getMappingInfo() == null ? null : j.getMappingInfo().getConfigFileStorageMorId(),
							j.getMappingInfo() == null ? null : j.getMappingInfo().getFolderMorId(), j.getGenerateMac()), progress, customState, stop, events);
		} else if (job instanceof BareMetalRecoveryJob j) {
			// A bare-metal recovery has its own flow, because it writes to an already booted
			// machine instead of making one.
			return doBareMetalRecovery(j, progress, stop, events);
		}
		// An unsupported type is thrown rather than returned as a failed result; the message
		// carries the class's simple name, or "null".
		throw new FeatureNotSupportedException("VMware emulator does not run " + (job == null ? null : job.getClass().getSimpleName()));
	}

	/**
	 * A bare-metal recovery: the savepoint is looked up in the emulated repository, then each backed-up disk is
	 * "written" to the disk of the booted machine it is mapped to, with timed progress.
	 */
	private ExtendedCallResult doBareMetalRecovery(final BareMetalRecoveryJob job, final JobProgressListener progress,
			final JobStopListener stop, final PluginEventListener events) {
		// The record serves only findSavepoint and finish: it has no target, VM or tape flag, so
		// finish sends a RecoveryFinishedJobStateInfoImpl, and the job's disk mapping fills the
		// disk-mapping slot.
		final Recovery recovery = new Recovery(job.getName(), job.getSourceBackupRepository(), job.getSourceBackupObject(),
				job.getSourceSavepointIdentifier(), null, null, null, false, false, false, job.getDisksMapping(), null, null, null, null);
		log.info("Emulator: bare-metal recovery of savepoint " + recovery.savepointUuid() + " to " + job.getTargetTransporter());
		progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		final AbstractPluginSavepoint savepoint;
		try {
			// Any Throwable from the lookup, such as a detached repository, an unreadable metadata
			// file or an unknown storage type, is posted as an error17 event on the source and
			// ends the job FAILED.
			savepoint = findSavepoint(recovery);
		} catch (Throwable t) {
			log.error("Emulator: cannot read the source of the bare-metal recovery", t);
			events.create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t), RoleHint.source()).post();
			return finish(progress, recovery, Job.JobState.FAILED, null, 0, 0, t.getMessage(), ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE));
		}
		// A missing savepoint, transporter or disk mapping fails before anything is copied. The
		// event uses the source role and names "savepoint" only when the savepoint is missing;
		// otherwise it uses the target role and names "disksMapping".
		if (savepoint == null || job.getTargetTransporter() == null || job.getDisksMapping() == null || job.getDisksMapping().isEmpty()) {
			events.create(NotificationService.ID.error18, savepoint == null ? RoleHint.source() : RoleHint.target(),
					LocalizedStringHint.of("common.error.empty.value", savepoint == null ? "savepoint" : "disksMapping")).post();
			return finish(progress, recovery, Job.JobState.FAILED, null, 0, 0, savepoint == null ? "savepoint not found"
					: "no disk mapped to the booted machine", ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE));
		}
		// The savepoint's consumed size when it is positive, else a fixed 100,000,000 bytes.
		final long total = savepoint.getConsumedSize() != null && savepoint.getConsumedSize() > 0
				? savepoint.getConsumedSize() : 100_000_000L;
		// One progress step per mapped disk.
		final int steps = job.getDisksMapping().size();
		long copied = 0;
		int i = 0;
		for (Map.Entry<String, String> disk : job.getDisksMapping().entrySet()) {
			// The stop flag is checked before each disk, and a stop reports the bytes copied so
			// far.
			if (stop.isStopped()) {
				return finish(progress, recovery, Job.JobState.STOPPED, null, copied, (long) (copied * 1.5),
						"Stop signal was received.", ExtendedCallResultImpl.stopped());
			}
			Utils.sleepPeacefully(WAIT_PERIOD_MS / 2);
			// Multiplying before dividing makes the last step equal the total exactly: 100,000,000
			// bytes over 3 disks gives 33,333,333, then 66,666,666, then 100,000,000.
			copied = total * ++i / steps;
			log.info("Emulator: disk " + disk.getKey() + " written to " + disk.getValue());
			// With 3 disks, the progress values are 1000 + 8000 * i / 3, that is 3666, 6333 and
			// 9000.
			progress.report(new UnfinishedJobStateInfoImpl(copied, (long) (copied * 1.5), 1000 + 8000 * i / steps,
					Job.JobState.DATA_COPY, ""));
		}
		// Success carries no VM id, since the target machine already existed.
		return finish(progress, recovery, Job.JobState.SUCCEEDED, null, copied, (long) (copied * 1.5), null,
				ExtendedCallResultImpl.succeeded());
	}

	/**
	 * A VMware backup writes VMware backup objects and savepoints, each savepoint with the machine's network adapters.
	 */
	static VmBackupKind backupKind(final List<PboNic> nics) {
		// A new kind is made per backup because it closes over that backup's adapter list; every
		// savepoint the backup writes gets the same list.
		return new VmBackupKind() {
			@Override
			public AbstractPluginBackupObject newBackupObject() {
				return new VmwarePluginBackupObject();
			}

			@Override
			public AbstractPluginSavepoint newSavepoint(final String vmIdentifier) {
				// Each savepoint records the machine identifier doVmBackup passes and the adapters
				// read by nicsOf.
				return new VmwarePluginSavepoint().setVmIdentifier(vmIdentifier).setVirtualNics(nics);
			}

			@Override
			public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
					final String[] savepointUuids, final String reason) {
				// The final report carries the state, backup object, copied bytes and savepoint
				// uuids doVmBackup supplies.
				return new VmwareVmBackupFinishedJobStateInfoImpl(state, bo, copied, savepointUuids, reason);
			}
		};
	}

	/**
	 * The network adapters of the machine the vSphere stand-in holds at the address given, as the program reads an adapter
	 * of a machine's configuration (VirtualNicService.getNicInfo): its MAC as identifier, its label and its network (MOR id).
	 */
	private static List<PboNic> nicsOf(final String vc, final String vmId) {
		// The list stays empty when the address or id is null or when no machine record is found.
		final List<PboNic> nics = new ArrayList<>();
		final com.vmware.vim25.mo.VsphereInventory.VmRecord vm = vc == null || vmId == null ? null
				: com.vmware.vim25.mo.VsphereInventory.host(vc).vms.get(vmId);
		// Only VirtualEthernetCard devices become adapters; all other devices are ignored.
		for (com.vmware.vim25.VirtualDevice device : vm == null ? new com.vmware.vim25.VirtualDevice[0] : vm.config.getHardware().getDevice()) {
			if (device instanceof com.vmware.vim25.VirtualEthernetCard card) {
				// The MAC serves as both identifier and MAC. The network is the backing network's
				// MOR value for a standard backing, the portgroup key for a distributed port
				// backing, and null for any other backing or a standard backing without a network.
				nics.add(new PboNic().setIdentifier(card.getMacAddress()).setMacAddress(card.getMacAddress()).setName(card.getDeviceInfo().getLabel())
						.setNetwork(card.getBacking() instanceof com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo net && net.getNetwork() != null
								? net.getNetwork().getValue()
								: card.getBacking() instanceof com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo port
								? port.getPort().getPortgroupKey() : null));
			}
		}
		return nics;
	}

	/**
	 * The adapters of a machine made from the savepoint: each of the savepoint's adapters on the network the job's NIC
	 * mapping puts it on, else on its own, and any other adapter the mapping names.
	 */
	public static Map<String, String> nicsFrom(final AbstractPluginSavepoint savepoint, final Map<String, String> nicMapping) {
		// A LinkedHashMap keeps the savepoint's adapters first, in their order, followed by any
		// new keys from the mapping.
		final Map<String, String> nics = new LinkedHashMap<>();
		// A null savepoint or adapter list contributes no adapters.
		for (PboNic nic : savepoint == null || savepoint.getVirtualNics() == null ? List.<PboNic>of() : savepoint.getVirtualNics()) {
			nics.put(nic.getIdentifier(), nic.getNetwork());
		}
		// The mapping wins on shared keys: savepoint {A: net-1, B: net-2} with mapping {B: net-9,
		// C: net-3} gives {A: net-1, B: net-9, C: net-3}.
		nics.putAll(nicMapping == null ? Map.of() : nicMapping);
		return nics;
	}

	/**
	 * A physical machine backup writes physical backup objects and savepoints.
	 */
	static final VmBackupKind PHYSICAL_BACKUP_KIND = new VmBackupKind() {
		@Override
		public AbstractPluginBackupObject newBackupObject() {
			return new PhysicalPluginBackupObject();
		}

		@Override
		public AbstractPluginSavepoint newSavepoint(final String machineIdentifier) {
			// Savepoints record the physical machine's identifier as their source; no adapters are
			// attached.
			return new PhysicalPluginSavepoint().setSourceIdentifier(machineIdentifier);
		}

		@Override
		public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
				final String[] savepointUuids, final String reason) {
			// Physical backups use the same final report type as VM backups.
			return new VmwareVmBackupFinishedJobStateInfoImpl(state, bo, copied, savepointUuids, reason);
		}
	};

	/**
	 * The files and folders of a file-level backup as the items the backup writes, one a path.
	 */
	private static List<PboDisk> toItems(final List<String> paths) {
		final List<PboDisk> items = new ArrayList<>();
		// A null path list gives no items.
		for (String path : paths == null ? List.<String>of() : paths) {
			// Only the first path is marked as the root, because the list is empty only on the
			// first pass; every item has capacity 0, and its identifier and name are the path.
			items.add(new PboDisk().setIdentifier(path).setName(path).setCapacityKb(0L).setIsRoot(items.isEmpty()));
		}
		return items;
	}

	/**
	 * What a recovery or flash boot needs, whatever job it comes from.
	 */
	private record Recovery(String jobName, PluginBackupDataStorage source, JobObjectInfo sourceBackupObject,
			String savepointUuid, TargetHostInfo target, JobObjectInfo existingVm, String vmName, Boolean powerOn,
			boolean fromTape, boolean flashBoot, Map<String, String> diskMapping, Map<String, String> nicMapping, String datastore,
			String folder, Boolean generateMac) {
	}

	/**
	 * Looks up the savepoint, emulates copying in 6 steps (2 for a flash boot) of one second each,
	 * then reuses the existing machine or creates and places a new one. It then hands the machine
	 * id to the custom-state listener. Every exit goes through finish, so tape recoveries always
	 * get the tape report type.
	 */
	private ExtendedCallResult doRecovery(final Recovery recovery, final JobProgressListener progress,
			final JobCustomStateListener customState, final JobStopListener stop, final PluginEventListener events) {
		log.info("Emulator: " + (recovery.flashBoot() ? "flash boot" : "recovery") + " of '" + recovery.vmName()
				+ "' from savepoint " + recovery.savepointUuid());
		progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));

		final AbstractPluginSavepoint savepoint;
		try {
			savepoint = findSavepoint(recovery);
		} catch (Throwable t) {
			log.error("Emulator: cannot read the source of the recovery", t);
			events.create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t), RoleHint.source()).post();
			return finish(progress, recovery, Job.JobState.FAILED, null, 0, 0, t.getMessage(), ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE));
		}
		// A savepoint uuid that matches nothing fails the job with a localized "savepoint not
		// found" event on the source.
		if (savepoint == null) {
			events.create(NotificationService.ID.error18, RoleHint.source(),
					LocalizedStringHint.of("services.jobrunner.jo.action.savepoint.not.found", recovery.savepointUuid())).post();
			return finish(progress, recovery, Job.JobState.FAILED, null, 0, 0, "savepoint not found",
					ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE));
		}

		long copied = 0;
		// The consumed size when it is positive, else a random total of at least 100,000,000 and
		// below 200,000,000 bytes.
		final long total = savepoint.getConsumedSize() != null && savepoint.getConsumedSize() > 0
				? savepoint.getConsumedSize() : 100_000_000L + (long) (100_000_000L * Math.random());
		final int steps = recovery.flashBoot() ? 2 : 6;
		// The stop flag is checked before each step, so a stop reports only completed steps and
		// makes no machine.
		for (int i = 1; i <= steps; i++) {
			if (stop.isStopped()) {
				return finish(progress, recovery, Job.JobState.STOPPED, null, copied, (long) (copied * 1.5),
						"Stop signal was received.", ExtendedCallResultImpl.stopped());
			}
			Utils.sleepPeacefully(WAIT_PERIOD_MS);
			// A total of 120,000,000 over 6 steps copies 20,000,000 per step, with progress values
			// 2333, 3666, 5000, 6333, 7666 and 9000.
			copied = total * i / steps;
			progress.report(new UnfinishedJobStateInfoImpl(copied, (long) (copied * 1.5), 1000 + 8000 * i / steps,
					Job.JobState.DATA_COPY, ""));
		}

		final String vmId;
		try {
			// A machine is reused only when the given id names a machine that exists on the
			// emulated host (hostOf prefers the host MOR id); otherwise a new machine is made even
			// if an existing VM was named.
			if (recovery.existingVm() != null && recovery.existingVm().getIdentifier() != null
					&& VmwareHostEmulator.getVm(hostOf(recovery.target()), recovery.existingVm().getIdentifier()) != null) {
				// Recovery into an existing machine keeps the machine.
				vmId = recovery.existingVm().getIdentifier();
			} else {
				// The new machine gets the next "vm-<n>" id and is powered on only when powerOn is
				// TRUE, so null means off.
				vmId = VmwareHostEmulator.createVm(hostOf(recovery.target()), recovery.vmName(),
						recovery.sourceBackupObject() == null ? null : recovery.sourceBackupObject().getIdentifier(),
						savepoint.getUuid(), Boolean.TRUE.equals(recovery.powerOn()),
						recovery.flashBoot(), recovery.diskMapping(), recovery.nicMapping()).getMorId();
				// Disk sizes are the capacity in KB times 1024, comma-joined; for example,
				// 2,097,152 KB becomes "2147483648". A reused machine is not placed in the
				// inventory again.
				placeInVsphere(recovery, vmId, nicsFrom(savepoint, recovery.nicMapping()), savepoint.getVirtualDisks() == null ? null : savepoint.getVirtualDisks().stream()
						.map(disk -> String.valueOf(disk.getCapacityKb() * 1024)).collect(java.util.stream.Collectors.joining(",")));
			}
		} catch (Throwable t) {
			// A failure here still reports the bytes copied before it.
			log.error("Emulator: cannot make the recovered machine", t);
			events.create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t), RoleHint.target()).post();
			return finish(progress, recovery, Job.JobState.FAILED, null, copied, (long) (copied * 1.5), t.getMessage(),
					ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE));
		}
		// The custom state receives the machine id as UTF-8 bytes; the report is skipped when
		// there is no listener.
		if (customState != null) {
			customState.report(vmId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		log.info("Emulator: recovered '" + recovery.vmName() + "' as " + vmId);
		return finish(progress, recovery, Job.JobState.SUCCEEDED, vmId, copied, (long) (copied * 1.5), null,
				ExtendedCallResultImpl.succeeded());
	}

	/**
	 * A replication run (scheduled, failback or the synchronisation of a real-time replication): the replica is
	 * made on the emulated target host first (or the replica of an earlier run is kept), then the disks are
	 * "copied" with timed progress and the run ends with a new restore point on the replica. A stopped run keeps
	 * the replica it made but adds no restore point. A replication from a backup reads the recovery point the job
	 * names from the repository, makes the replica with its disks and records it as the point the replica was
	 * written from. The replica shows in the vSphere stand-in on the datastore, in the folder and resource pool the
	 * job names.
	 */
	private ExtendedCallResult doReplication(final ReplicationJobImpl job, final JobProgressListener progress,
			final JobCustomStateListener customState, final JobStopListener stop, final PluginEventListener events,
			final JobSessionListener sessions) {
		// The emulated host folder key, which is the host MOR id if given, else the target's
		// address.
		final String host = hostOf(job.getTargetHostInfo());
		log.info("Emulator: " + (job.isFailback() ? "failback" : "replication") + " of " + job.getSourceVm() + " to '"
				+ job.getTargetVmName() + "' on " + host);
		progress.report(new UnfinishedJobStateInfoImpl(0L, 0L, 100, Job.JobState.RUNNING, ""));
		final String sourceVm = job.getSourceVm() == null ? null : job.getSourceVm().getIdentifier();
		// A run needs either a live source machine or a savepoint to replicate from.
		if (sourceVm == null && job.getSourceSavepointIdentifier() == null) {
			events.create(NotificationService.ID.error18, RoleHint.source(), LocalizedStringHint.of("common.error.empty.value", "sourceVm")).post();
			progress.report(new ReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED, null, new String[0], 0L, 0L, "no source machine"));
			return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
		}
		final String replicaId;
		final AbstractPluginSavepoint point;
		try {
			// The savepoint is looked up only when there is no source machine; the Recovery record
			// is built just to reuse findSavepoint.
			point = sourceVm != null ? null : findSavepoint(new Recovery(job.getName(), job.getSourceBackupRepository(),
					job.getSourceBackupObject(), job.getSourceSavepointIdentifier(), null, null, null, null, false, false, null, null, null, null, null));
			if (sourceVm == null && point == null) {
				throw new IllegalStateException("savepoint " + job.getSourceSavepointIdentifier() + " not found");
			}
			// The replica of an earlier run is reused when its id still names a machine on the
			// emulated host.
			if (job.getTargetVm() != null && job.getTargetVm().getIdentifier() != null
					&& VmwareHostEmulator.getVm(host, job.getTargetVm().getIdentifier()) != null) {
				replicaId = job.getTargetVm().getIdentifier();
				// the replica of an earlier run gets its adapter where the job's mapping puts it too
				if (job.getTargetHostInfo() != null && job.getTargetHostInfo().getHostInfo() != null && sourceVm != null) {
					// Adapters are reconnected according to the mapping only for a live source
					// machine and a target that names its vCenter or host.
					com.vmware.vim25.mo.VsphereInventory.connectVm(job.getTargetHostInfo().getHostInfo().getHost(), replicaId, sourceVm,
							job.getVnicMapping());
				}
			} else {
				// A new replica starts powered off, with an empty restore point list and the
				// source machine id (null for a backup source) as what it replicates.
				replicaId = VmwareHostEmulator.createReplica(host, job.getTargetVmName(), sourceVm).getMorId();
				// From a backup, the adapters come from the savepoint merged with the mapping, and
				// the disks from the savepoint's sizes; from a live machine, the mapping and no
				// disk list are used.
				showInVsphere(job.getTargetHostInfo(), replicaId, job.getTargetVmName(), sourceVm, false,
						point == null ? job.getVnicMapping() : nicsFrom(point, job.getVnicMapping()),
						point == null || point.getVirtualDisks() == null ? null : point.getVirtualDisks().stream()
								.map(disk -> String.valueOf(disk.getCapacityKb() * 1024)).collect(java.util.stream.Collectors.joining(",")));
				// This must follow showInVsphere, because placement edits the inventory record
				// just added and returns early when there is none.
				placeInVsphere(job.getTargetHostInfo(), replicaId, job.getTargetVmName());
			}
		} catch (Throwable t) {
			log.error("Emulator: cannot make the replica", t);
			events.create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t), RoleHint.target()).post();
			// The failure report carries no replica id, even if a replica was made before the
			// error.
			progress.report(new ReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED, null, new String[0], 0L, 0L, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
		// Reported for both reused and new replicas.
		customState.report(replicaId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// Only in the sync phase of a real-time replication, and only when a session listener is
		// present, does the run report the id of the data capture started on the source's ESXi
		// host.
		if (job.isRealtimeSyncPhase() && sessions != null) {
			// the synchronisation of a real-time replication starts the data capture on the source's host
			sessions.reportSessionId(RealtimeReplicationServiceEmulator.startDataCapture(ioFilterHostOf(job)));
		}

		// A random total of 100,000,000 to just under 200,000,000 bytes; a replication does not
		// read savepoint sizes.
		final long total = 100_000_000L + (long) (100_000_000L * Math.random());
		// The disk count is clamped to 2 to 4 steps: 1 disk gives 2, 3 gives 3, and 10 gives 4.
		final int steps = Math.max(2, Math.min(job.getDisksToProcess(), 4));
		long copied = 0;
		for (int i = 1; i <= steps; i++) {
			// A stopped run keeps its replica and reports its id, but no restore point.
			if (stop.isStopped()) {
				progress.report(new ReplicationFinishedJobStateInfoImpl(Job.JobState.STOPPED, replicaId, new String[0], copied,
						(long) (copied * 1.5), "Stop signal was received."));
				return ExtendedCallResultImpl.stopped();
			}
			// Each step waits half a second, so a run of 4 steps takes about two seconds.
			Utils.sleepPeacefully(WAIT_PERIOD_MS / 2);
			copied = total * i / steps;
			progress.report(new UnfinishedJobStateInfoImpl(copied, (long) (copied * 1.5), 1000 + 8000 * i / steps,
					Job.JobState.DATA_COPY, ""));
		}

		final String restorePoint;
		try {
			// From a backup, the savepoint uuid is recorded on the replica as the point it was
			// written from before the restore point is added.
			restorePoint = VmwareHostEmulator.addRestorePoint(host, replicaId, point == null ? null : point.getUuid());
		} catch (Throwable t) {
			log.error("Emulator: cannot make the restore point of " + replicaId, t);
			events.create(NotificationService.ID.error17, t instanceof Exception e ? e : new Exception(t), RoleHint.target()).post();
			progress.report(new ReplicationFinishedJobStateInfoImpl(Job.JobState.FAILED, replicaId, new String[0], copied,
					(long) (copied * 1.5), t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
		log.info("Emulator: replica " + replicaId + " has restore point " + restorePoint);
		// Success carries the one restore point this run added.
		progress.report(new ReplicationFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED, replicaId, new String[] {restorePoint},
				copied, (long) (copied * 1.5), null));
		return ExtendedCallResultImpl.succeeded();
	}

	/**
	 * Runs the work holding the target host's exclusive lock, when the product handed one (a free ESXi host);
	 * a lock held by another owner fails the job.
	 */
	private ExtendedCallResult holdingTargetLock(final TargetHostInfo target, final JobProgressListener progress,
			final Supplier<ExtendedCallResult> work) {
		// The default failure report is a recovery report with no machine id and nothing copied.
		return holdingTargetLock(target, progress, work,
				reason -> new RecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED, null, 0L, 0L, reason));
	}

	/**
	 * As above, the final report of a job the lock fails made by the function given.
	 */
	private ExtendedCallResult holdingTargetLock(final TargetHostInfo target, final JobProgressListener progress,
			final Supplier<ExtendedCallResult> work, final Function<String, JobStateInfo> lockFailed) {
		// With no target or no lock, the work runs directly.
		final ExclusiveLock lock = target == null ? null : target.getLock();
		if (lock == null) {
			return work.get();
		}
		try {
			// If the lock cannot be taken, the failure report is sent and the work never runs.
			lock.lock();
		} catch (LockException e) {
			log.error("Emulator: the target host is locked", e);
			progress.report(lockFailed.apply(e.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
		// The lock is released in finally, so an exception from the work also unlocks it.
		try {
			return work.get();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes a flash-booted machine.
	 */
	private ExtendedCallResult doDiscard(final TargetHostInfo target, final JobObjectInfo vm, final JobProgressListener progress) {
		final String vmId = vm == null ? null : vm.getIdentifier();
		try {
			// removeVm returns false when the machine folder does not exist; a null id removes
			// nothing.
			final boolean removed = vmId != null && VmwareHostEmulator.removeVm(hostOf(target), vmId);
			// The machine is also removed from the inventory of the named vCenter or host, even
			// when the emulated host had no such machine.
			if (vmId != null && target != null && target.getHostInfo() != null && target.getHostInfo().getHost() != null) {
				com.vmware.vim25.mo.VsphereInventory.removeVm(target.getHostInfo().getHost(), vmId);
			}
			log.info("Emulator: discard of " + vmId + (removed ? " done" : ": no such machine"));
			// A discard of a machine that is missing still reports success.
			progress.report(new RecoveryFinishedJobStateInfoImpl(Job.JobState.SUCCEEDED, null, 0L, 0L, null));
			return ExtendedCallResultImpl.succeeded();
		} catch (Throwable t) {
			log.error("Emulator: discard of " + vmId + " failed", t);
			// The failure report names the machine that could not be removed.
			progress.report(new RecoveryFinishedJobStateInfoImpl(Job.JobState.FAILED, vmId, 0L, 0L, t.getMessage()));
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
	}

	/**
	 * Reads every backup object from the repository's metadata or the tape's cartridge metadata.
	 * It narrows the search to the named backup object when the map holds it, and returns the
	 * first savepoint whose uuid equals the requested one, or null. A detached repository,
	 * unreadable metadata or an unknown storage type throws.
	 */
	private AbstractPluginSavepoint findSavepoint(final Recovery recovery) throws Exception {
		final Map<String, AbstractPluginBackupObject> objects;
		if (recovery.source() instanceof PluginBackupRepository repository) {
			if (repositoryService.isDetached(repository)) {
				throw new IllegalStateException("repository " + repository.getName() + " is detached");
			}
			final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = repositoryService.getMetadata(repository);
			// A null metadata file means the repository could not be read, and the query
			// response's error message becomes the exception.
			if (info.getTwo() == null) {
				throw new IllegalStateException(info.getThree().getErrorMessage());
			}
			objects = info.getOne().getMap();
		} else if (recovery.source() instanceof PluginTapeBackupLocation location) {
			objects = UniversalTapeServiceEmulator.getMetadata(location).getMap();
		} else {
			throw new FeatureNotSupportedException("unknown backup data storage " + recovery.source());
		}
		// When no backup object is given, or its id is not in the map (as for a flash boot known
		// only by uuid), every backup object is searched.
		final List<AbstractPluginBackupObject> candidates = recovery.sourceBackupObject() != null
				&& objects.containsKey(recovery.sourceBackupObject().getIdentifier())
				? List.of(objects.get(recovery.sourceBackupObject().getIdentifier()))
				: List.copyOf(objects.values());
		for (AbstractPluginBackupObject bo : candidates) {
			for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
				// A null requested uuid never matches.
				if (sp.getUuid() != null && sp.getUuid().equals(recovery.savepointUuid())) {
					return sp;
				}
			}
		}
		return null;
	}

	private ExtendedCallResult finish(final JobProgressListener progress, final Recovery recovery, final Job.JobState state,
			final String vmId, final long copied, final long copiedUncompressed, final String reason,
			final ExtendedCallResult result) {
		// The report type follows fromTape; the returned result is whichever one the caller built.
		progress.report(recovery.fromTape()
				? new TapeRecoveryFinishedJobStateInfoImpl(state, vmId, copied, copiedUncompressed, reason)
				: new RecoveryFinishedJobStateInfoImpl(state, vmId, copied, copiedUncompressed, reason));
		return result;
	}

	/**
	 * A machine the job made also shows in the vSphere stand-in the program discovers, when the target names its
	 * vCenter (or ESXi host): with the hardware of the machine it was made from, if known there, its network adapters
	 * where the job's mapping puts them, its files on the datastore the target names (if any); a recovered machine with
	 * the disks of the recovery point (sizes in bytes, comma-separated).
	 */
	private static void showInVsphere(final TargetHostInfo target, final String morId, final String name, final String madeFrom,
			final boolean poweredOn, final Map<String, String> nicMapping, final String disks) {
		// Nothing is added unless the target names its vCenter or host.
		if (target != null && target.getHostInfo() != null && target.getHostInfo().getHost() != null) {
			final com.vmware.vim25.mo.VsphereInventory.EntityRecord ds = com.vmware.vim25.mo.VsphereInventory.entity(target.getHostInfo().getHost(),
					target.getDatastoreMorId());
			// The config path is "[<datastore name>] <name>/<name>.vmx", for example "[ds-a]
			// web/web.vmx"; an unknown datastore leaves it null.
			com.vmware.vim25.mo.VsphereInventory.addVm(target.getHostInfo().getHost(), morId, name, madeFrom, target.getHostMorId(), poweredOn,
					nicMapping, ds == null ? null : "[" + ds.name + "] " + name + "/" + name + ".vmx", disks);
		}
	}

	/**
	 * A recovered or booted machine shows in the vSphere stand-in as it was asked for: its files on the datastore the
	 * job maps them to (else the target's), in the job's folder (else the target's), with the adapters given, their
	 * backed-up MACs unless the job asks for new ones.
	 */
	private static void placeInVsphere(final Recovery recovery, final String morId, final Map<String, String> nics, final String disks) {
		final TargetHostInfo target = recovery.target();
		if (target != null && target.getHostInfo() != null && target.getHostInfo().getHost() != null) {
			// The job's datastore mapping wins over the target's datastore.
			final com.vmware.vim25.mo.VsphereInventory.EntityRecord ds = com.vmware.vim25.mo.VsphereInventory.entity(target.getHostInfo().getHost(),
					recovery.datastore() != null ? recovery.datastore() : target.getDatastoreMorId());
			// A recovered machine has no source machine. The job's folder wins over the target's,
			// and new MACs are used only when generateMac is TRUE.
			com.vmware.vim25.mo.VsphereInventory.addVm(target.getHostInfo().getHost(), morId, recovery.vmName(), null, target.getHostMorId(),
					Boolean.TRUE.equals(recovery.powerOn()), nics,
					ds == null ? null : "[" + ds.name + "] " + recovery.vmName() + "/" + recovery.vmName() + ".vmx", disks,
					recovery.folder() != null ? recovery.folder() : target.getFolderMorId(), Boolean.TRUE.equals(recovery.generateMac()));
		}
	}

	/**
	 * A replica's files go on the datastore the job names, and the replica in the folder and resource pool it names.
	 */
	private static void placeInVsphere(final TargetHostInfo target, final String morId, final String name) {
		final String vc = target == null || target.getHostInfo() == null ? null : target.getHostInfo().getHost();
		final com.vmware.vim25.mo.VsphereInventory.EntityRecord vm = vc == null ? null : com.vmware.vim25.mo.VsphereInventory.entity(vc, morId);
		// A replica the inventory does not know, or a target without a vCenter or host address, is
		// left alone.
		if (vm == null) {
			return;
		}
		final com.vmware.vim25.mo.VsphereInventory.EntityRecord datastore = com.vmware.vim25.mo.VsphereInventory.entity(vc, target.getDatastoreMorId());
		// The path and datastore are set only when the target's datastore is known to the
		// inventory.
		if (datastore != null) {
			vm.attributes.put("vmPathName", "[" + datastore.name + "] " + name + "/" + name + ".vmx");
			vm.attributes.put("datastores", datastore.morId);
		}
		if (target.getFolderMorId() != null) {
			// The folder becomes the replica's parent as well as an attribute.
			vm.parent = target.getFolderMorId();
			vm.attributes.put("folder", target.getFolderMorId());
		}
		if (target.getResourcePoolMorId() != null) {
			vm.attributes.put("resourcePool", target.getResourcePoolMorId());
		}
	}

	/**
	 * The ESXi host of the replicated machine as the vSphere stand-in knows it, else the host the job names.
	 */
	private static String ioFilterHostOf(final ReplicationJobImpl job) {
		final String vc = job.getSourceHostInfo() == null ? null : job.getSourceHostInfo().getHost();
		// The machine's "host" attribute is resolved to an ESXi entity, whose name is used.
		final com.vmware.vim25.mo.VsphereInventory.EntityRecord vm = com.vmware.vim25.mo.VsphereInventory.entity(vc, job.getSourceVm().getIdentifier());
		final com.vmware.vim25.mo.VsphereInventory.EntityRecord esx = vm == null ? null
				: com.vmware.vim25.mo.VsphereInventory.entity(vc, vm.attribute("host", null));
		// Falls back to the source's vCenter or host address when the machine or its ESXi host is
		// unknown.
		return esx == null ? vc : esx.name;
	}

	private static String hostOf(final TargetHostInfo target) {
		if (target == null) {
			return null;
		}
		// Preferring the host MOR id makes recoveries, replications and discards aimed at the same
		// target use the same emulated host folder.
		if (target.getHostMorId() != null) {
			return target.getHostMorId();
		}
		return target.getHostInfo() == null ? null : target.getHostInfo().getHost();
	}

	private static Map<String, String> toMap(final List<DiskMappingInfo> disks) {
		// Keeps the mapping order; a repeated source disk keeps its last target.
		final Map<String, String> map = new LinkedHashMap<>();
		if (disks != null) {
			for (DiskMappingInfo disk : disks) {
				map.put(disk.getSourceDiskIdentifier(), disk.getTargetStorageMorId());
			}
		}
		return map;
	}

	/**
	 * Final report of a recovery or flash boot from a repository.
	 */
	static class RecoveryFinishedJobStateInfoImpl extends AbstractFinishedJobStateInfo implements BackupRecoveryFinishedJobStateInfo {
		private final String recoveredVmIdentifier;

		RecoveryFinishedJobStateInfoImpl(final Job.JobState state, final String recoveredVmIdentifier, final Long copied,
				final Long copiedUncompressed, final String reason) {
			super(state, copied, copiedUncompressed, reason);
			this.recoveredVmIdentifier = recoveredVmIdentifier;
		}

		@Override
		public String getRecoveredVmIdentifier() {
			return recoveredVmIdentifier;
		}
	}

	/**
	 * Final report of a replication run.
	 */
	static class ReplicationFinishedJobStateInfoImpl extends AbstractFinishedJobStateInfo implements ReplicationFinishedJobStateInfo {
		private final String replicaVmIdentifier;
		/**
		 * The restore point ids of this run: empty on failure or stop, one id on success.
		 */
		private final String[] savepointIdentifiers;

		ReplicationFinishedJobStateInfoImpl(final Job.JobState state, final String replicaVmIdentifier,
				final String[] savepointIdentifiers, final Long copied, final Long copiedUncompressed, final String reason) {
			super(state, copied, copiedUncompressed, reason);
			this.replicaVmIdentifier = replicaVmIdentifier;
			this.savepointIdentifiers = savepointIdentifiers;
		}

		@Override
		public String getReplicaVmIdentifier() {
			return replicaVmIdentifier;
		}

		@Override
		public String[] getSavepointIdentifiers() {
			return savepointIdentifiers;
		}
	}

	/**
	 * Final report of a recovery from tape.
	 */
	static class TapeRecoveryFinishedJobStateInfoImpl extends AbstractFinishedJobStateInfo implements TapeBackupRecoveryFinishedJobStateInfo {
		private final String recoveredVmIdentifier;

		TapeRecoveryFinishedJobStateInfoImpl(final Job.JobState state, final String recoveredVmIdentifier, final Long copied,
				final Long copiedUncompressed, final String reason) {
			super(state, copied, copiedUncompressed, reason);
			this.recoveredVmIdentifier = recoveredVmIdentifier;
		}

		@Override
		public String getRecoveredVmIdentifier() {
			return recoveredVmIdentifier;
		}
	}
}
