package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationJobService {
    private static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;
    private static final LockOwner LOCK_OWNER_JOURNALSERVICE_DEPLOY = LockOwner.create(Lang.get("services.transporter.lock.owner.base", Lang.get("services.transporter.journal.service.lock.deployment", new Object[0])));
    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);

    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerterTransporter;
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private IOFilterService ioFilterService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private VmwareTransporterService vmwareTransporterService;
    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;
    @Autowired
    private LockService lockService;
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;
    @Autowired
    private EventService eventService;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    protected ManageTransporterPowerOperation manageTransporterPowerOperation;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    /**
     * Returns true at the first cluster IO filter whose name and operation type pass
     * validateIoFilterDaemon. Returns false when the VM has no cluster, the query returns null or
     * no filter matches. The ServiceInstance is closed on every path.
     */
    public boolean hasProductIoFilterInstalled(final SourceObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The instance from getExisting is reattached to gr before its cluster is read.
        sourceVm = gr.reattach(sourceVm);
        final Cluster cluster = gr.reattach(sourceVm.getCluster());
        if (cluster != null) {
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {

                final ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                final IoFilterManager ioFilterManager = si.getIoFilterManager();
                final ClusterIoFilterInfo[] clusterIoFilterInfos = ioFilterManager.queryIoFilterInfo(clusterComputeResource);

                // A null result is logged with the cluster MOR id and treated as no filter
                // installed.
                if (clusterIoFilterInfos == null) {
                    alerter.l7info("service.realtime.replication.check.nbrfilter.cluster.null", cluster.getMorId());
                    return false;
                }
                for (ClusterIoFilterInfo info : clusterIoFilterInfos) {
                    if (VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType())) {
                        alerter.l7info("service.realtime.replication.check.nbrfilter.cluster", cluster.getMorId(), info.getVibUrl());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Blocks until the storage-policy task finishes. Only a result of "success", in any letter
     * case, counts as true. When no task is returned there is nothing to wait for, and the method
     * reports true.
     */
    public boolean verifyIoFilterAndAssignIoFilterToVmIfNotExist(final SourceObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        sourceVm = gr.reattach(sourceVm);
        final VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(sourceVm);
        final VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        try (VmwareService vmwareService = new VmwareService(hostInfo)) {
            final Task task = IoFilterServiceUtils.assignStoragePolicyToVirtualMachine(vmwareService, sourceVm);
            if (task != null) {
                final String result = task.waitForTask();
                return "success".equalsIgnoreCase(result);
            }
            return true;
        }
    }

    private void checkAndSetupJournalScsiControllers(final TransporterHost transporter) {
        try {
            VirtualMachine transporterVm = transporter.getVmwareDeploymentInfo().getVm();
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, transporterVm)) {

                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(transporterVm.getMorId(), si);
                alerter.l7info("service.realtime.replication.check.transporter.scsi", vmwareVm.getName(), transporterVm.getMorId());

                setupScsiControllers(transporterVm.getMorId(), vmwareVm, false);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Failures are logged through the jobs alerter and swallowed, so callers never see an
     * exception from this method.
     */
    public void checkAndSetupReplicaVmScsiControllers(final VirtualMachine replicaVm) {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, replicaVm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(replicaVm.getMorId(), si);
            alerter.l7info("service.realtime.replication.check.replica.vm.scsi", vmwareVm.getName(), replicaVm.getMorId());

            setupScsiControllers(replicaVm.getMorId(), vmwareVm, true);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void setupScsiControllers(String morId, com.vmware.vim25.mo.VirtualMachine vmwareVm, boolean isReplica) throws Exception {
        int totalScsiController = 0;
        int maxDeviceKey = 0;
        List<Integer> usedBusNumbers = new ArrayList<>();
        VirtualSCSIController defaultScsiController = null;

        // Only SCSI controllers are counted. The highest controller key, every bus number in use
        // and the first controller found are handed to addScsiControllers. With no controllers, it
        // gets key 0, an empty bus list and a null default controller.
        for (VirtualDevice device : vmwareVm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualSCSIController) {
                totalScsiController++;
                if (maxDeviceKey < device.getKey()) {
                    maxDeviceKey = device.getKey();
                }
                usedBusNumbers.add(((VirtualSCSIController) device).getBusNumber());
                if (defaultScsiController == null) {
                    defaultScsiController = (VirtualSCSIController) device;
                }
            }
        }
        // Four or more SCSI controllers already present means nothing is added, for replica and
        // transporter VMs alike.
        if (totalScsiController >= 4) {
            return;
        }
        int totalScsiControllerToAdd;
        VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
        // A replica VM gets at most one extra controller per call, and none if the device manager
        // reports at least four available slots for SCSI controllers.
        if (isReplica) {
            int availableDeviceCount = virtualMachineDeviceManager.getAvailableDeviceCountForScsiControllers();
            if (availableDeviceCount >= 4) {
                return;
            }
            totalScsiControllerToAdd = 1;
        } else {
            // A transporter VM is topped up to exactly four controllers; with one present, three
            // are added.
            totalScsiControllerToAdd = 4 - totalScsiController;
        }

        alerter.l7info("service.realtime.replication.quality.scsi.added", morId, vmwareVm.getName(), totalScsiControllerToAdd);
        virtualMachineDeviceManager.addScsiControllers(maxDeviceKey, usedBusNumbers, totalScsiControllerToAdd, defaultScsiController);
    }

    /**
     * Returns null without contacting the journal service when the transporter is null (after a
     * warning) or the reattached object has no target VID. A failed extent listing throws
     * RealtimeReplicationJobException carrying the response.
     */
    public DeleteJournalExtentResponse deleteJournalExtent(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isOldest, final String value) throws Exception {
        if (journalServiceTransporter == null) {
            alerter.l7warn("service.realtime.replication.selected.transporter.not.found");
            return null;
        }
        sourceObject = gr.reattach(sourceObject);
        if (sourceObject.getTargetVid() == null) {
            return null;
        }
        VirtualMachine localReplicaVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
        final VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        final VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        final String targetVmMorId = targetVmInfo.getMorId();
        String thumbprint;
        // The thumbprint is read in its own try block so this VmwareService is closed before the
        // journal service calls start.
        try (VmwareService replicaVmwareService = new VmwareService(hostInfo)) {
            thumbprint = replicaVmwareService.getThumbprint();
        }
        final String journalServiceHost = journalServiceTransporter.getHost();
        boolean isDeleteJournal = false;

        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        byte[] fingerprintInBytes = journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes();
        // Listing, details and deletion all go to the same transporter host and port, using the
        // key and fingerprint from its runtime info.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, sourceObject.getTargetVid(), preSharedKey, fingerprintInBytes);

        GetJournalExtentsResponse response = realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
        if (response.isSuccessful()) {
            List<JournalExtent> journalExtentList = response.getJournalExtentList();
            // An empty or null list on a successful response throws, unlike a missing target VID,
            // which returns null.
            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                throw new RealtimeReplicationJobException("Internal error", "Journal extent list is null");
            }
            int journalExtentSize = journalExtentList.size();
            int index = 0;
            // isOldest selects the first entry of the returned list, otherwise the last; with 3
            // extents, false picks index 2.
            if (!isOldest) {
                index = journalExtentSize - 1;
            }
            JournalExtent latestJournalExtent = journalExtentList.get(index);

            GetJournalExtentDetailsResponse journalExtentDetailsResponse = null;
            // Details are requested only for an extent with a non-null id; otherwise nothing is
            // deleted and null is returned.
            if (latestJournalExtent != null && latestJournalExtent.getId() != null) {
                journalExtentDetailsResponse = getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent, journalServiceHost, sourceObject.getTargetVid(), preSharedKey, fingerprintInBytes);
            }
            // An extent is deleted only when its details were fetched and its refId matches value:
            // both null, or refId non-null and equal to value. A null value never matches an
            // extent with a refId, and a non-null value never matches an extent without one; in
            // both cases nothing is deleted and null is returned.
            if (journalExtentDetailsResponse != null && journalExtentDetailsResponse.getJournalExtent() != null
                    && ((value == null && journalExtentDetailsResponse.getJournalExtent().getRefId() == null)
                    || (journalExtentDetailsResponse.getJournalExtent().getRefId() != null
                    && journalExtentDetailsResponse.getJournalExtent().getRefId().equals(value)))
            ) {
                DeleteJournalExtentRequest deleteJournalExtentRequest = createDeleteJournalExtent(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
                // The extent-delete response is what the caller receives; the journal-delete
                // response is not returned.
                DeleteJournalExtentResponse deleteJournalExtentResponse = (DeleteJournalExtentResponse) realtimeReplicationService.sendRequest(deleteJournalExtentRequest);
                // journalExtentSize is the count from before the extent delete, so the whole
                // journal is removed only when the extent just deleted was the only one and
                // carried no refId. With two extents, or with a refId set, the journal stays.
                if (journalExtentSize == 1 && journalExtentDetailsResponse.getJournalExtent().getRefId() == null) {
                    isDeleteJournal = true;
                }
                if (isDeleteJournal) {
                    DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(),
                            targetHostInfo.getPort(),
                            targetHostInfo.getUsername(),
                            targetHostInfo.getPassword(),
                            thumbprint, targetVmMorId);
                    // Each request gets a fresh random UUID as its id.
                    request.setId(UUID.randomUUID().toString());
                    realtimeReplicationService.sendRequest(request);
                }
                return deleteJournalExtentResponse;
            } else {
                return null;
            }
        } else {
            throw new RealtimeReplicationJobException(response);
        }
    }

    /**
     * Public entry point that derives host info, MOR id, thumbprint and VID from the replica VM
     * and the key material from the transporter, then delegates to the private overload.
     */
    public GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(final VirtualMachine replicaVm, final JournalExtent latestJournalExtent,
                                                                           final TransporterHost journalServiceTransporter) throws Exception {
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        final String targetVmMorId = targetVmInfo.getMorId();
        final VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        final VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        String thumbprint;
        try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
            thumbprint = replicaVmwareService.getThumbprint();
        }
        return getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent, journalServiceTransporter.getHost(), InventoryTypeService.toVid(replicaVm),
                journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
    }

    /**
     * A new RealtimeReplicationService is obtained on every call. The response is cast without a
     * success check; callers inspect it.
     */
    private GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(final VmwareHostInfo targetHostInfo, final String targetVmMorId, final String thumbprint, final JournalExtent latestJournalExtent,
                                                                            final String journalServiceHost, final String targetVid, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, targetVid, preSharedKey, fingerprint);

        GetJournalExtentDetailsRequest journalExtentDetailsRequest = createJournalExtentDetailsRequest(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
        GetJournalExtentDetailsResponse journalExtentDetailsResponse = (GetJournalExtentDetailsResponse) realtimeReplicationService.sendRequest(journalExtentDetailsRequest);
        return journalExtentDetailsResponse;
    }

    /**
     * Builds the details request from the host's address, port and credentials plus the VM MOR id,
     * extent id and thumbprint.
     */
    private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(final VmwareHostInfo hostInfo, final String vmMorId, final String thumbprint, final String journalExtendId) {
        GetJournalExtentDetailsRequest request = new GetJournalExtentDetailsRequest()
                .setHost(hostInfo.getHost()).setUsername(hostInfo.getUsername()).setPassword(hostInfo.getPassword())
                .setPort(hostInfo.getPort()).setMorId(vmMorId).setJournalExtentId(journalExtendId).setThumbprint(thumbprint);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * Returns the last entry of the extent list as the latest. An empty or null list throws, and
     * so does an unsuccessful response, with the response attached.
     */
    public JournalExtent getLatestJournalExtent(final VirtualMachine replicaVm, final TransporterHost journalServiceTransporter) throws Exception {
        GetJournalExtentsResponse response = getJournalExtents(replicaVm, journalServiceTransporter);
        if (response.isSuccessful()) {
            List<JournalExtent> journalExtentList = response.getJournalExtentList();
            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                throw new RealtimeReplicationJobException("Internal error", Lang.get("vmware.real.time.replication.journal.extent.list.null"));
            }
            return journalExtentList.get(journalExtentList.size() - 1);
        } else {
            throw new RealtimeReplicationJobException(response);
        }
    }
}
