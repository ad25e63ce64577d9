package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationJobService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

	@Autowired
	private PluginService pluginService;

	@Autowired
	private PackageStorageService packageStorageService;

	@Autowired
	private LockService lockService;

	/**
	 * REMOVED means matched disks were removed. NOTHING_MATCHED means no disk of the transporter
	 * VM lay in the given folders, which is reported as info. INCOMPLETE covers every missing
	 * input, lock failure, exception or failed removal.
	 */
	public enum OrphanJournalDetachOutcome {
		REMOVED,
		NOTHING_MATCHED,
		INCOMPLETE
	}

	/**
	 * This variant takes the folder from the replica's vm path and delegates to the set-based
	 * variant. The same empty-folder rule applies in both.
	 */
	public OrphanJournalDetachOutcome detachOrphanedJournalDisksFromTransporter(VirtualMachine forgottenReplica, TransporterHost journalServiceTransporter) {
		if (forgottenReplica == null ||
			journalServiceTransporter == null ||
			forgottenReplica.getIdentityInfo() == null) {
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"no-replica-identity", "", ""});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		String replicaVmPath = forgottenReplica.getIdentityInfo().getVmPath();
		String orphanFolder = replicaVmPath == null ? null : FilenameUtils.getPath(replicaVmPath);
		// A vm path without a folder part yields an empty string. It is treated like a missing
		// path, because an empty folder would not identify the replica's disks.
		if (orphanFolder == null || orphanFolder.isEmpty()) {
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"no-folder", "", ""});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		return detachOrphanedJournalDisksFromTransporter(Collections.singleton(orphanFolder), journalServiceTransporter);
	}

	/**
	 * Detach orphaned journal disks from the RTR transporter, matching by journal disk path folder.
	 *
	 * We inspect the transporter VM's own disks and unmount/remove every disk whose parent folder
	 * matches one of the given orphan folders.
	 *
	 * Failures are reported via alerter and degrade gracefully (no exception).
	 */
	public OrphanJournalDetachOutcome detachOrphanedJournalDisksFromTransporter(Set<String> orphanFolders, TransporterHost journalServiceTransporter) {
		if (journalServiceTransporter == null || orphanFolders == null || orphanFolders.isEmpty()) {
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"no-folder", "", ""});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		// The joined folder list is used only in alert arguments.
		String foldersLabel = String.join(",", orphanFolders);
		VirtualMachine transporterVm = journalServiceTransporter.getVmwareDeploymentInfo() == null ?
													   null : journalServiceTransporter.getVmwareDeploymentInfo().getVm();
		if (transporterVm == null) {
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"no-transporter-vm", "", foldersLabel});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		// The lock is taken outside the main try so that the finally block only unlocks a lock
		// that was actually acquired. If creating or acquiring it fails, the method returns
		// INCOMPLETE with nothing to release.
		TransporterExclusiveLock lock;
		try {
			lock = TransporterExclusiveLock.createLock(lockService, journalServiceTransporter, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);
			lock.lock();
		} catch (Exception e) {
			alerter.warn(e);
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"lock-failed", transporterVm.getMorId(), foldersLabel});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		// Every return below, including NOTHING_MATCHED and the exception path, passes through the
		// finally block. The transporter lock is therefore held only for the scan and the hot-add
		// cleanup.
		try {
			String transporterMorId = transporterVm.getMorId();
			VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(transporterVm);
			VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
			try (VmwareService service = new VmwareService(hostInfo)) {
				com.vmware.vim25.mo.VirtualMachine transporterVmwareVm = Vm.newObject(transporterMorId, service);
				List<String> orphanDiskPaths = new ArrayList<>();
				// Only disks with file backing have a path to compare. Other devices, and disks
				// with a null file name, are skipped.
				for (VirtualDevice device : transporterVmwareVm.getConfig().getHardware().getDevice()) {
					if (!(device instanceof VirtualDisk)) {
						continue;
					}
					VirtualDeviceBackingInfo backing = device.getBacking();
					if (backing instanceof VirtualDeviceFileBackingInfo) {
						String fileName = ((VirtualDeviceFileBackingInfo) backing).getFileName();
						if (fileName == null) {
							continue;
						}
						String diskFolder = FilenameUtils.getPath(fileName);
						// Matching is an exact string match on FilenameUtils.getPath, so the given
						// folders must be in the same form. For example, "[ds1] rep/rep.vmdk"
						// gives "[ds1] rep/", with the trailing separator. A folder given as
						// "[ds1] rep", without the separator, matches nothing.
						if (orphanFolders.contains(diskFolder)) {
							orphanDiskPaths.add(fileName);
						}
					}
				}
				if (orphanDiskPaths.isEmpty()) {
					alerter.l7info("service.realtime.replication.transporter.orphan.journal.disks.none.matched", new Object[]{foldersLabel, transporterMorId});
					return OrphanJournalDetachOutcome.NOTHING_MATCHED;
				}
				// Removal is attempted for all matched paths in one call. A false result reports
				// INCOMPLETE, not REMOVED.
				boolean removed = Vm.cleanupHotAdd(transporterMorId, orphanDiskPaths, service);
				if (removed) {
					alerter.l7info("service.realtime.replication.transporter.orphan.journal.disks.removed", new Object[]{transporterMorId, String.valueOf(orphanDiskPaths.size())});
					return OrphanJournalDetachOutcome.REMOVED;
				}
				alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.remove.failed",
								new Object[]{transporterMorId,
								String.valueOf(orphanDiskPaths.size())});
				return OrphanJournalDetachOutcome.INCOMPLETE;
			}
		} catch (Exception e) {
			alerter.warn(e);
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"exception", transporterVm.getMorId(), foldersLabel});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Lightweight, detachable capture of everything needed to clean up the orphan journal disks
	 * after a source replica is deleted. Holds POJO-safe Strings only (no live mo objects).
	 */
	public record OrphanJournalCleanupTarget(String orphanFolder, String transporterVid) {
	}

	/**
	 * Capture the orphan journal cleanup target for a source replica that is about to be deleted.
	 * Best effort: returns null (skipping cleanup) if the replica folder or the transporter
	 * cannot be resolved.
	 */
	public OrphanJournalCleanupTarget captureOrphanJournalCleanupTarget(Job job, SourceObject forgottenReplicaSource) {
		try {
			// Only real-time replication jobs get a cleanup target. Other job types, and null
			// input, yield null without an alert.
			if (job == null || job.getType() != Job.TYPE.REAL_TIME_REPLICATION || forgottenReplicaSource == null) {
				return null;
			}
			// The source is reattached before its target vid is read.
			SourceObject sourceObject = (SourceObject) gr.reattach(forgottenReplicaSource);
			Object target = InventoryUtils.get(gr, sourceObject.getTargetVid());
			if (!(target instanceof VirtualMachine)) {
				return null;
			}
			VirtualMachine replica = (VirtualMachine) target;
			if (replica.getIdentityInfo() == null) {
				return null;
			}
			String replicaVmPath = replica.getIdentityInfo().getVmPath();
			String orphanFolder = replicaVmPath == null ? null : FilenameUtils.getPath(replicaVmPath);
			// A vm path with no folder part, such as "rep.vmx", gives an empty path and cannot be
			// matched, so no target is captured.
			if (orphanFolder == null || orphanFolder.isEmpty()) {
				return null;
			}
			TransporterHost transporter = getJournalServiceTransporterForForgottenReplica(job, sourceObject);
			if (transporter == null) {
				alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"transporter-unresolved", "", orphanFolder});
				return null;
			}
			// Only Strings are stored, so the target can be held after the replica is deleted and
			// passed to executeOrphanJournalCleanup later.
			return new OrphanJournalCleanupTarget(orphanFolder, InventoryTypeService.toVid(transporter));
		} catch (Throwable t) {
			// never propagate failures from the capture
			alerter.error(t);
			return null;
		}
	}

	/**
	 * Perform the orphan journal disk cleanup for previously captured targets.
	 * Groups folders by transporter so each transporter is processed once (one lock, one vCenter
	 * session). Runs synchronously.
	 */
	public void executeOrphanJournalCleanup(List<OrphanJournalCleanupTarget> targets) {
		if (targets == null || targets.isEmpty()) {
			return;
		}
		// Targets are grouped so each transporter is locked and connected once. The LinkedHashMap
		// keeps transporters in first-seen order, and the LinkedHashSet drops duplicate folders.
		// For example, (A,f1), (B,f2), (A,f1), (A,f3) gives A={f1,f3} and B={f2}, which means two
		// detach calls.
		Map<String, Set<String>> foldersByTransporter = new LinkedHashMap<>();
		for (OrphanJournalCleanupTarget target : targets) {
			if (target == null || target.transporterVid() == null || target.orphanFolder() == null) {
				continue;
			}
			foldersByTransporter.computeIfAbsent(target.transporterVid(), key -> new LinkedHashSet<>()).add(target.orphanFolder());
		}
		for (Map.Entry<String, Set<String>> entry : foldersByTransporter.entrySet()) {
			try {
				// The transporter is resolved again from its vid at cleanup time. If the vid
				// resolves to a null object, the target is skipped with a warning. A
				// ClassCastException from a non-transporter object is caught below.
				TransporterHost resolved = (TransporterHost) InventoryUtils.get(gr, entry.getKey());
				if (resolved == null) {
					alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"transporter-unresolved", entry.getKey(), String.join(",", entry.getValue())});
					continue;
				}
				// The outcome is ignored here, because the detach method has already raised its
				// own alert for INCOMPLETE and NOTHING_MATCHED.
				detachOrphanedJournalDisksFromTransporter(entry.getValue(), resolved);
			} catch (Throwable t) {
				// cleanup failure must not affect subsequent cleanup targets
				alerter.warn(t);
			}
		}
	}

	public GetJournalSizeResponse getJournalSize(SourceObject sourceObject,
												 TransporterHost journalServiceTransporter,
												 String thumbprint) throws Exception {
		// The given source must be a JobObject at runtime, otherwise the cast throws before any
		// request is built.
		JobObject jobObject = (JobObject) gr.reattach((JobObject)sourceObject);
		VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
		VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
		VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
		VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
		VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
		String targetVmMorId = targetVmInfo.getMorId();

		// When no thumbprint is supplied, one extra session is opened to the replica's host only
		// to read it. Passing a thumbprint avoids that connection.
		if (thumbprint == null) {
			try (VmwareService replicaVmwareService = new VmwareService(hostInfo)) {
				thumbprint = replicaVmwareService.getThumbprint();
			}
		}

		String journalServiceHost = journalServiceTransporter.getHost();
		GetJournalSizeRequest journalSizeRequest = createJournalSizeRequest(targetHostInfo, targetVmMorId, thumbprint);
		final RealtimeReplicationService realtimeReplicationService =
					getRealtimeReplicationService(
								journalServiceHost,
								33089,
								null,
								jobObject.getTargetVid(),
								journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
								journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
		return realtimeReplicationService.getJournalSize(journalSizeRequest);
	}

	/**
	 * Returns null when the read fails, and the exception is not rethrown. Callers then pass null
	 * on to toPluginType.
	 */
	public VmwareDiscoveryItem getVmwareDiscoveryItem(final VirtualMachine virtualMachine) {
		VmwareDiscoveryItem discoveryItem = null;
		try {
			discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					VirtualMachine vm = (VirtualMachine) gr.reattach(virtualMachine);
					return (T) gr.reattach(vm.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return discoveryItem;
	}

	private GetJournalSizeRequest createJournalSizeRequest(final VmwareHostInfo hostInfo,
														   final String targetVmMorId,
														   final String thumbprint) {
		GetJournalSizeRequest request = new GetJournalSizeRequest()
												.setHost(hostInfo.getHost())
												.setUsername(hostInfo.getUsername())
												.setPassword(hostInfo.getPassword())
												.setPort(hostInfo.getPort())
												.setMorId(targetVmMorId)
												.setThumbprint(thumbprint);
		// Each request gets a fresh random id.
		request.setId(UUID.randomUUID().toString());
		return request;
	}

	private GetJournalExtentsRequest createGetJournalExtentsRequest(VmwareHostInfo hostInfo,
																	String targetVmMorId,
																	String thumbprint) {
		GetJournalExtentsRequest request = new GetJournalExtentsRequest()
												.setHost(hostInfo.getHost())
												.setPort(hostInfo.getPort())
												.setUsername(hostInfo.getUsername())
												.setPassword(hostInfo.getPassword())
												.setThumbprint(thumbprint)
												.setMorId(targetVmMorId);
		request.setId(UUID.randomUUID().toString());
		return request;
	}

	private DeleteJournalExtentRequest createDeleteJournalExtent(final VmwareHostInfo targetHostInfo,
																 final String targetVmMorId,
																 final String thumbprint,
																 final String journalExtentId) {
		DeleteJournalExtentRequest request = new DeleteJournalExtentRequest()
													.setHost(targetHostInfo.getHost())
													.setPort(targetHostInfo.getPort())
													.setUsername(targetHostInfo.getUsername())
													.setPassword(targetHostInfo.getPassword())
													.setThumbprint(thumbprint)
													.setVmMorId(targetVmMorId)
													.setJournalExtentId(journalExtentId);
		request.setId(UUID.randomUUID().toString());
		return request;
	}

	private RealtimeReplicationService getRealtimeReplicationService(final String host,
																	 final int port,
																	 final RealtimeReplicationService.HostDetector hostDetector,
																	 final String uuid,
																	 byte[] preSharedKey,
																	 byte[] fingerprint) throws Exception {
		// Each call creates a new VMware plugin instance and a new service handle. Nothing is
		// cached between calls.
		PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
		VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
		GetRealtimeReplicationServiceRequest getRealtimeServiceRequest =
				new GetRealtimeReplicationServiceRequest(host, port, preSharedKey, hostDetector, uuid, fingerprint);
		return plugin.getRealtimeReplicationService(getRealtimeServiceRequest);
	}

	public SetConfigResponse setConfig(JobObject sourceObject,
									   TransporterHost journalServiceTransporter,
									   String configInformation) throws Exception {
		JobObject jobObject = (JobObject) gr.reattach(sourceObject);
		Long currentTime = System.currentTimeMillis();
		// The request carries the object's realtime session id and the current time in epoch
		// milliseconds.
		SetConfigRequest setConfigRequest = new SetConfigRequest(jobObject.getRealtimeSessionId(), currentTime, configInformation);
		String journalServiceHost = journalServiceTransporter.getHost();
		byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
		// Failures while obtaining the service propagate. Only a failure of the request itself is
		// logged and turned into a null response.
		RealtimeReplicationService realtimeReplicationService =
					getRealtimeReplicationService(
							journalServiceHost,
							33089,
							null,
							jobObject.getTargetVid(),
							preSharedKey,
							journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
		try {
			// sendRequest's result is cast through Object to SetConfigResponse. A response of
			// another type throws ClassCastException, which the catch below turns into null.
			return (SetConfigResponse) (Object) realtimeReplicationService.sendRequest(setConfigRequest);
		} catch (Exception e) {
			alerter.error(e);
		}
		return null;
	}

	/**
	 * The journal service installer is always requested for Linux x86_64.
	 */
	public File getJournalServiceInstaller() throws PackageStorageException {
		GetPackageRequest request = new GetPackageRequest()
											.setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_JOURNAL_SERVICE)
											.setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
											.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
											.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
		return packageStorageService.getPackage(request).getPackageFile();
	}

	/**
	 * The VAIO7 and VAIO8 IO filter bundles differ only in package type. Both are requested as zip
	 * archives for Linux x86_64.
	 */
	public File getIoFilterBundleVaio7() throws PackageStorageException {
		GetPackageRequest request = new GetPackageRequest()
											.setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO7)
											.setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
											.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
											.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
		return packageStorageService.getPackage(request).getPackageFile();
	}

	public File getIoFilterBundleVaio8() throws PackageStorageException {
		GetPackageRequest request = new GetPackageRequest()
											.setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO8)
											.setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
											.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
											.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
		return packageStorageService.getPackage(request).getPackageFile();
	}
}
