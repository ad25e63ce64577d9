package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.LocaleUtils;
import com.nakivo.nbr.controller.PluginInfoService;
import com.nakivo.nbr.controller.execution.ActionException;
import com.nakivo.nbr.controller.execution.StoppedActionException;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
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
    private SnapshotService snapshotService;

	@Autowired
	private EventRenderingService eventRenderingService;

	/**
	 * Ensures the replica's latest journal extent has a reference point. If the extent already has
	 * a non-empty refId, nothing new is created. Otherwise a snapshot is taken on the replica and
	 * its name is saved as the extent's refId. Returns false only when no extent could be read.
	 */
	public boolean handleSaveReferencePoint(String targetVid, TransporterHost journalServiceTransporter) throws Throwable {
		boolean isSuccess = false;

		SourceItem targetVm = InventoryUtils.getExisting(gr, targetVid);
		// This check runs before the plugin is created, so a non-VM target fails without any
		// attempt to close the journal.
		if (!(targetVm instanceof VirtualMachine)) {
			throw new FeatureNotSupportedException(Lang.get("service.realtime.replication.stop.data.capture.source.item.error"));
		}

		String journalServiceHost = journalServiceTransporter.getHost();
		byte[] keyInBytes = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
		PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
		VmwarePlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

		try {
			JournalExtent latestJournalExtent = null;
			try {
				latestJournalExtent = getLatestJournalExtent((VirtualMachine) targetVm, journalServiceTransporter);
				GetJournalExtentDetailsResponse journalExtentDetailResponse = getJournalExtentDetailsResponse((VirtualMachine) targetVm, latestJournalExtent, journalServiceTransporter);
				// When the details call is unsuccessful, the extent from getLatestJournalExtent is
				// kept as is and is used below.
				if (journalExtentDetailResponse.isSuccessful()) {
					latestJournalExtent = journalExtentDetailResponse.getJournalExtent();
				}

				// A non-empty refId means a reference point already exists, so no second snapshot
				// is taken. The finally block still closes the journal on this early return.
				if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
					isSuccess = true;
					return isSuccess;
				}
			} catch (Exception e) {
				// Lookup failures are only logged. If the extent was never read, it stays null and
				// the method returns false. If the details call failed, the extent read before it
				// is still used below.
				alerter.error(e);
			}

			if (latestJournalExtent != null) {
				// Failures from snapshot creation or saving are not caught here. They propagate to
				// the caller after the journal has been closed.
				String snapshotName = createSnapshotOnReplica(targetVid, plugin);

				latestJournalExtent.setRefId(snapshotName);
				saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVm, journalServiceHost, latestJournalExtent, keyInBytes, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
				isSuccess = true;
			}
		} finally {		
			// The journal is closed on every exit path. Close errors are dropped so they cannot
			// replace the result or an exception already in flight.
			try {
				doCloseJournal(plugin, (VirtualMachine) targetVm, journalServiceTransporter);
			} catch (Exception e) {
				// do nothing
			}	
		}

		return isSuccess;
	}

	/**
	 * Raises at most one alarm per throwable. An API connection-type error maps to RTR14 (journal
	 * service) or RTR13 (source IO filter) during replication, and to RTRF3 otherwise. Any other
	 * API error raises Error18 with its code. The error18 paths require the source object's item
	 * to be a VirtualMachine.
	 */
	public void handleAlertFromConnectionErrorCode(final Throwable th, boolean isJournalService, boolean isReplication, SourceObject sourceObject, Job job) {
		BasicEvent event = null;
		if (th instanceof RealtimeReplicationJobException && ((RealtimeReplicationJobException) th).getApiError() != null) {
			Constants.ERROR error = ((RealtimeReplicationJobException) th).getApiError();
			switch (error) {
			case CONNECTION_TIMEOUT:
			case CONNECTION_REFUSED:
			case NO_RESPONSE:
			case CONNECTION_ERROR:
				if (isReplication) {
					if (isJournalService) {
						alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text");
						event = new EventRtr14(sourceObject.getName());
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					} else {
						alerter.l7error("vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.text");
						event = new EventRtr13(sourceObject.getName());
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
					}
				} else {
					alerter.l7error("vmware.event.real.time.replication.rtrf3.journal.service.not.established.text");
					event = new EventRtrf3(sourceObject.getName());
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				}
				break;
			default:
				String reason = Lang.get("service.realtime.replication.error18", error.getCode());
				Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
						((VirtualMachine) sourceItem).getHvType(),
						sourceObject.getSourceVid());
				event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
				break;
			}
		}
		// A stopped action raises no alarm from this branch.
		if (th instanceof StoppedActionException) {
			return;
		} else if (th instanceof RealtimeReplicationJobException) {
			// A RealtimeReplicationJobException whose message equals the STOPPED failure message
			// is treated as a stop and raises no alarm here.
			if (ActionException.FailureReason.STOPPED.getMessage().equals(th.getMessage())) {
				return;
			} else if (event != null) {
				return;
			} else {
				String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
				Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
						((VirtualMachine) sourceItem).getHvType(),
						sourceObject.getSourceVid());
				event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
			}
		} else {
			String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
					((VirtualMachine) sourceItem).getHvType(),
					sourceObject.getSourceVid());
			event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
		}
	}

	/**
	 * Asks the journal service to close the journal for the replica VM. Only if that succeeds are
	 * the journal disks detached from the replica. An unsuccessful response is thrown as a
	 * RealtimeReplicationJobException carrying that response.
	 */
	public void doCloseJournal(VmwarePlugin plugin, VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
		String requestId = UUID.randomUUID().toString();
		VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
		VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
		String targetVmMorId = targetVmInfo.getMorId();
		VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
		VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
		String thumbprint;
		// The connection is used only to read the host thumbprint and is closed before the journal
		// request is sent.
		try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
			thumbprint = replicaVmwareService.getThumbprint();
		}

		CloseJournalRequest request = createRequest(targetHostInfo, thumbprint, targetVmMorId);
		request.setId(requestId);
		byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
		// The journal service is reached on port 33089. saveReferencePointToJournalExtent uses the
		// same port, so the two must change together.
		RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(new GetRealtimeReplicationServiceRequest(journalServiceTransporter.getHost(), 33089, replicaVm == null ? null : InventoryTypeService.toVid(replicaVm), preSharedKey, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()));
		CloseJournalResponse response = realtimeReplicationService.sendRequest(request);
		if (response.isSuccessful()) {
			alerter.info("Close journal action is successful");
			PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
			PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, replicaVm.getMorId());
			String vmMorId = replicaVm.getMorId();
			DetachJournalDisksRequest requestDetach = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(replicaHostInfo);
			List<String> journalDisksPath = realtimeReplicationService.detachJournalDisks(requestDetach);
			for (String s : journalDisksPath) {
				PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
				PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, s);
			}
		} else {
			throw new RealtimeReplicationJobException(response);
		}
	}

	/**
	 * Host, port and credentials come from whichever host info is passed in. doCloseJournal passes
	 * the target VM's host.
	 */
	private CloseJournalRequest createRequest(VmwareHostInfo sourceHostInfo, String thumbprint, String vmMorId) {
		String host = sourceHostInfo.getHost();
		String username = sourceHostInfo.getUsername();
		String password = sourceHostInfo.getPassword();
		int port = sourceHostInfo.getPort();
		return new CloseJournalRequest(host, port, username, password, thumbprint, vmMorId);
	}

	/**
	 * Journal disks are detached before the snapshot and reattached afterwards with the same path
	 * list, so the snapshot is taken without them. Every failure is rethrown as
	 * RealtimeReplicationJobException with the create-snapshot message. If the snapshot fails, the
	 * reattach step is not reached.
	 */
	public String createSnapshotOnReplica(String vid, VmwarePlugin plugin) throws RealtimeReplicationJobException {
		try {
			VirtualMachine localReplicaVm = InventoryUtils.getExisting(gr, vid);
			VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
			VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);

			// No journal-service connection details are passed. This service is used only for
			// detaching and attaching disks.
			RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);

			DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().setVmMorId(localReplicaVm.getMorId()).setVmwareHypervisorHostInfo(hostInfo);

			List<String> detachedDisksPath = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
			alerter.l7info("service.realtime.replication.detach.before.create.snapshot", detachedDisksPath);

			VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
			VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
			String targetVmMorId = targetVmInfo.getMorId();

			alerter.l7info("service.realtime.replication.create.snapshot.prepare.detach.attach");
			CreateSnapshotRequest createSnapshotRequest = createTakeSnapshotRequest(targetHostInfo, targetVmMorId);
			boolean isSuccess = snapshotService.create(createSnapshotRequest);

			if (!isSuccess) {
				// This is caught by the catch below and wrapped again, so callers see it as the
				// cause of the outer exception.
				throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"));
			}

			AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest().setVmwareHypervisorHostInfo(hostInfo).setVmMorId(localReplicaVm.getMorId()).setDisksPath(detachedDisksPath);
			realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
			alerter.l7info("service.realtime.replication.attach.after.create.snapshot", attachJournalDisksRequest.getDisksPath());

			// The returned name is the one generated in createTakeSnapshotRequest.
			// handleSaveReferencePoint stores it as the extent's refId.
			return createSnapshotRequest.getSnapshotName();
		} catch (Throwable t) {
			throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"), t);
		}
	}

	/**
	 * Same detach-then-snapshot sequence as createSnapshotOnReplica, but the detached journal
	 * disks are not reattached here.
	 */
	public String createSnapshot(VirtualMachine targetVm) throws RealtimeReplicationJobException {
		try {
			VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, targetVm);
			VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
			String targetVmMorId = targetVmInfo.getMorId();

			alerter.l7info("service.realtime.replication.create.snapshot.prepare");
			// Both log channels go to the jobs alerter here, not to the dump alerter.
			PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
			VmwarePlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
			VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(targetVm);
			VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);

			RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);

			DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().setVmMorId(targetVm.getMorId()).setVmwareHypervisorHostInfo(replicaHostInfo);
			List<String> detachedDisksPath = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
			alerter.l7info("service.realtime.replication.detach.before.create.snapshot", detachedDisksPath);

			CreateSnapshotRequest createSnapshotRequest = createTakeSnapshotRequest(targetHostInfo, targetVmMorId);
			boolean isSuccess = snapshotService.create(createSnapshotRequest);

			if (!isSuccess) {
				throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"));
			}

			return createSnapshotRequest.getSnapshotName();
		} catch (Throwable t) {
			throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"), t);
		}
	}

	/**
	 * Sends the extent, with its refId already set by the caller, to the journal service on the
	 * given host. The replica host's credentials and thumbprint are included in the request. An
	 * unsuccessful response is thrown as a RealtimeReplicationJobException.
	 */
	public void saveReferencePointToJournalExtent(VmwarePlugin plugin, VirtualMachine replicaVm, String targetIoFilterHost, JournalExtent journalExtent, byte[] preSharedJournalKey, byte[] fingerprintByKey) throws Exception {
		GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(targetIoFilterHost, 33089, replicaVm == null ? null : InventoryTypeService.toVid(replicaVm), preSharedJournalKey, fingerprintByKey);
		RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);

		VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
		VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
		String targetVmMorId = targetVmInfo.getMorId();
		VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
		VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
		String thumbprint;
		try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
			thumbprint = replicaVmwareService.getThumbprint();
		}

		alerter.l7info("service.realtime.replication.prepare.send.save.reference");
		SaveReferencePointRequest saveReferencePointRequest = createSaveReferencePointRequest(targetHostInfo, targetVmMorId, journalExtent, thumbprint);
		SaveReferencePointResponse response = realtimeReplicationService.saveReferencePointToJournalExtent(saveReferencePointRequest);
		if (response.isSuccessful()) {
			PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.save.reference.success"));
		} else {
			throw new RealtimeReplicationJobException(response);
		}
	}

	private SaveReferencePointRequest createSaveReferencePointRequest(VmwareHostInfo hostInfo, String vmMorId, JournalExtent journalExtent, String thumbprint) {
		SaveReferencePointRequest request = new SaveReferencePointRequest()
				.setHost(hostInfo.getHost())
				.setPort(hostInfo.getPort())
				.setUsername(hostInfo.getUsername()).setPassword(hostInfo.getPassword())
				.setVmMorId(vmMorId).setJournalExtent(journalExtent).setThumbprint(thumbprint);

		// Every save request gets a fresh random id.
		request.setId(UUID.randomUUID().toString());
		return request;
	}

	private CreateSnapshotRequest createTakeSnapshotRequest(VmwareHostInfo hostInfo, String vmMorId) {
		// The snapshot name is "Reference point " followed by the current time. The same text is
		// used as the description.
		final String timeStamp = new SimpleDateFormat(LocaleUtils.getTimestampFormat10En()).format(new Date());
		final String snapshotName = "Reference point " + timeStamp;
		return new CreateSnapshotRequest()
				.setHostInfo(hostInfo).setSnapshotName(snapshotName).setSnapshotDescription(snapshotName)
				.setVmMorId(vmMorId);

	}

	/**
	 * Only VMWARE transporters are checked. Any exception while checking is treated as "not
	 * installed", returning (false, false). SCSI controllers are set up only when the journal
	 * service exists, and errors from that setup are not caught here.
	 */
	public CheckJournalStatusResponse isJournalServiceSupport(TransporterHost th) {
		CheckJournalStatusResponse checkJournalStatusResponse = new CheckJournalStatusResponse(false, false);
		if (th.getType().equals(TransporterHost.TYPE.VMWARE)) {
			try {
				checkJournalStatusResponse = isJournalServiceInstalled(th);
			} catch (Exception e) {
				// do nothing : exist as false
			}
		}
		if (checkJournalStatusResponse.isExist()) {
			checkAndSetupJournalScsiControllers(th);
		}
		return checkJournalStatusResponse;
	}
}
