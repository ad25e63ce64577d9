package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem.STATE;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr9;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.realtime.dto.CollectLogResponse.CollectedFileHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.Snapshot;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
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
    private StorageFolderService storageFolderService;

    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);

    /**
     * Collects journal service logs into the temp folder from every transporter that supports the
     * service. It returns null if any step throws. Collected files are deleted when collection is
     * stopped or fails.
     */
    public CollectLogResponse collectJournalServiceLogs(ProgressListener listener) {

        List<CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        String tid = MultitenancyInfoService.getTenantIdentifier();
        try {
            List<TransporterHost> transporters = gr.getAll(TransporterHost.class);
            transporters = collectTransporterHasJournalService(transporters);
            collectedLogHolder = new ArrayList<>();

            File tempFolder = storageFolderService.getTempFolder();

            for (TransporterHost th : transporters) {
                // Inaccessible transporters are skipped with a warning and get no holder in the
                // response.
                if (th.getState().isInaccessible()) {
                    alerter.l7warn("services.support.bundle.inaccessible.transporter.logs",
                            new Object[]{tid, th.getName()});
                    continue;
                }

                collectedLogHolder.add(collect(tempFolder, th.getHost(), false, listener, th.getRuntimeInfo().getKeyInBytes(), th.getRuntimeInfo().getFingerprintInBytes()));

                // A stop takes effect between hosts, not during a call. It sets doCleanup, so the
                // finally block deletes every file collected so far.
                if (listener != null && listener.isStopped()) {
                    doCleanup = true;
                    break;
                }
            }

            return new CollectLogResponse(collectedLogHolder);

        } catch (Exception t) {
            // Any exception ends collection with a null result, after the files collected so far
            // are deleted.
            doCleanup = true;
            alerter.error(t.getMessage());
        } finally {
            if (doCleanup && collectedLogHolder != null) {
                for (CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
        return null;
    }

    private List<TransporterHost> collectTransporterHasJournalService(final List<TransporterHost> transporters) {
        List<TransporterHost> result = new ArrayList<>();
        for (TransporterHost transporterHost : transporters) {
            // Only transporters reporting journal service support are asked for logs.
            if (transporterHost.getRuntimeInfo().isJournalServiceSupport()) {
                result.add(transporterHost);
            }
        }
        return result;
    }

    private CollectedFileHolder collect(File tempFolder, String host, boolean isSource, ProgressListener listener, byte[] preSharedKey, byte[] fingerprint) {
        CollectedFileHolder response;
        try {
            File result = callGetLog(tempFolder, host, isSource, listener, preSharedKey, fingerprint);
            response = new CollectedFileHolder(host, result);
        } catch (Throwable t) {
            alerter.error(t);
            response = new CollectedFileHolder(host, null);
        }
        return response;
    }

    private File callGetLog(File tempFolder, String host, boolean isSource, ProgressListener listener, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        getLogRequest.setId(UUID.randomUUID().toString());
        // Port 33088 is the one pingIoFilterDaemon uses and 33089 the one pingJournalService uses.
        // The fingerprint is passed only on the journal service side, while the pre-shared key is
        // passed on both.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(host, isSource ? 33088 : 33089, null, null, preSharedKey, isSource ? null : fingerprint);

        try {
            // A stop requested before the request is sent skips the call and yields no file.
            if (listener != null && listener.isStopped()) {
                alerter.warn("Stop listener is called. So don't wait the result from API");
                return null;
            }
            GetLogResponse result = realtimeReplicationService.sendRequest(getLogRequest);
            if (result.getFileName() != null && result.getData() != null) {

                // The counter keeps names unique across hosts and repeated collections. For
                // example, host "h1", counter 7 and "journal.log" give "h1_7_journal.log".
                File fileName = new File(tempFolder, host + "_" + FILE_COUNTER.incrementAndGet() + "_" + result.getFileName());
                // The file name comes from the remote response. Comparing canonical paths resolves
                // "..", so a name like "../x" lands outside tempFolder and is rejected before
                // anything is written.
                if (!isInsideFolder(tempFolder, fileName)) {
                    alerter.error("Invalid log file name of host: " + host);
                    return null;
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
                    // The log content arrives as Base64 text and is written out as the decoded
                    // bytes.
                    byte[] data = Base64.decodeBase64(result.getData());
                    //Explicitly convert from string to bytes
                    fileOutputStream.write(data);
                } catch (IOException e) {
                    alerter.error(e);
                }
                return fileName;
            }
            alerter.error("Result get Log is null of host: " + host);
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

    /**
     * Stops data capture for a job object. On the replica, it records a reference snapshot on the
     * latest journal extent and closes the journal. It returns FINISH when there is nothing to do
     * on the replica, and FAILED when journal extents cannot be read or the list is empty.
     */
    public STATE stopDataCapture(RunJobObjectActionRequest request, TransporterHost journalServiceTransporter) throws Exception {
        JobObject jobObject = null;
        try {
            JobObjectRunContext context = request.getContext();
            jobObject = gr.reattach((JobObject) context.getSourceObject());

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
            String journalServiceHost = journalServiceTransporter.getHost();

            // Stop data capture
            STATE result = stopDataCaptureOnVm(request, plugin, journalServiceHost, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
            // A non-null state from the VM step ends the method here and skips the replica steps.
            // The finally block still resets the job object.
            if (result != null) {
                return result;
            }

            // Stop data capture on Replica
            if (StringUtils.isEmpty(journalServiceHost)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.host.null");
                return STATE.FINISH;
            }

            if (StringUtils.isEmpty(jobObject.getTargetVid())) {
                alerter.l7info("service.realtime.replication.stop.data.capture.replica.empty");
                return STATE.FINISH;
            }

            SourceItem targetVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
            if (!(targetVm instanceof VirtualMachine)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.source.item.error");
                return STATE.FINISH;
            }

            JournalExtent latestJournalExtent;
            try {
                GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents((VirtualMachine) targetVm, journalServiceTransporter);
                if (!responseGetJournalExtents.isSuccessful()) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                    return STATE.FAILED;
                }

                List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.empty");
                    return STATE.FAILED;
                }

                // This runs before the new reference snapshot is made. It keeps only snapshots
                // named in the current extents' refIds, so it cannot remove the snapshot created
                // below.
                removeRedundantSnapshots((VirtualMachine) targetVm, journalExtentList);

                // The last extent in the list is treated as the latest one.
                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                // A latest extent that already carries a refId is already tied to a snapshot, so
                // no new one is created.
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    return STATE.FINISH;
                }
            } catch (Exception e) {
                alerter.warn(e);
                return STATE.FAILED;
            }

            // The snapshot name becomes the extent's refId. removeRedundantSnapshots later matches
            // snapshot names against these refIds, so the two must stay equal.
            String snapshotName = createSnapshotOnReplica(jobObject.getTargetVid(), plugin);
            latestJournalExtent.setRefId(snapshotName);

            saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVm, journalServiceHost, latestJournalExtent, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

            doCloseJournal(plugin, (VirtualMachine) targetVm, journalServiceTransporter);
            return STATE.FINISH;
        } finally {
            if (jobObject != null) {
                jobObject.setCustomState(null);
                jobObject.setRealtimeSessionId(null);
                gr.save(jobObject);

                VirtualMachine targetVm = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (targetVm != null) {
                    targetVm.setRpo(CommonConstants.NO_DATA);
                    gr.save(targetVm);
                }
            }
        }
    }

    /**
     * Removes "Reference point" snapshots on the replica that no journal extent refers to by
     * refId.
     */
    public void removeRedundantSnapshots(final VirtualMachine replicaVm, final List<JournalExtent> journalExtentList) throws Exception {
        // The replica and its discovery item are reattached inside readAndReturn, so the discovery
        // item is read from the stored VM.
        VmwareDiscoveryItem discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }
        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        // try-with-resources closes the VmwareService on every path, including when snapshot
        // removal throws.
        try (VmwareService service = new VmwareService(hostInfo)) {
            com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
            VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
            if (snapTree != null && snapTree.length > 0) {
                Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
                getAllSnapshots(snapTree, snapshots);

                Set<String> refIdSet = new HashSet<>(); // if the snapshot contains on the refIdSet, Snapshot should not be removed.
                if (journalExtentList != null) {
                    for (JournalExtent journalExtent : journalExtentList) {
                        if (journalExtent.getRefId() != null) {
                            refIdSet.add(journalExtent.getRefId());
                        } else {
                            alerter.l7info("service.realtime.replication.removed.redundant.snapshot", journalExtent.getId());
                        }
                    }
                } else {
                    alerter.l7info("service.realtime.replication.remove.snapshot.information");
                }

                if (!snapshots.isEmpty()) {
                    ArrayList<VirtualMachineSnapshotTree> snapshotList = new ArrayList<>(snapshots.values());
                    for (VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
                        // Only snapshots whose names start with "Reference point" are considered.
                        // Any other snapshot on the replica is left alone.
                        if (snapshotTreeItem.getName().startsWith("Reference point")) {
                            // Keep the "Reference points" still referenced by a journal extent
                            if (refIdSet.isEmpty() || !refIdSet.contains(snapshotTreeItem.getName())) {
                                alerter.l7info("service.realtime.replication.remove.snapshot.service", snapshotTreeItem.getName());
                                Snapshot.remove(snapshotTreeItem.getSnapshot(), service, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the replica's snapshot count under the checked bound by dropping the oldest snapshot
     * and its journal extent. It also raises an EventRtr9 alarm.
     */
    public void checkAndRemoveOldestJournalExtentIfNeeded(final JobObject sourceObject, final VirtualMachine replicaVm, final TransporterHost journalServiceTransporter) throws Exception {
        VmwareDiscoveryItem discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }
        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        try (VmwareService service = new VmwareService(hostInfo)) {
            com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
            VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
            if (snapTree != null && snapTree.length > 0) {
                Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(30);
                getAllSnapshots(snapTree, snapshots);
                int size = snapshots.size();
                // Fires once the replica holds 30 or more snapshots: 30 + 2 = 32 meets the check,
                // while 29 + 2 = 31 does not. Each call removes only one snapshot.
                if ((size + 2) >= 32) {
                    BasicEvent event = new EventRtr9(vm.getName());
                    alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);

                    // The oldest snapshot is taken to be the first root of the snapshot tree. Its
                    // journal extent is deleted by snapshot name before the snapshot itself is
                    // removed.
                    VirtualMachineSnapshotTree vmSnapshotOldest = snapTree[0];
                    ManagedObjectReference snapshotOldest = vmSnapshotOldest.snapshot;
                    alerter.l7info("service.realtime.replication.delete.journal.extent", vmSnapshotOldest.getName());

                    deleteJournalExtent(sourceObject, journalServiceTransporter, true, vmSnapshotOldest.getName());

                    alerter.l7info("service.realtime.replication.remove.snapshot", vmSnapshotOldest.getName());
                    Snapshot.remove(snapshotOldest, service, null);
                }
            }
        }
    }

    public String getEncodedVmConfig(VirtualMachine vm, String selectedDisks) throws Exception {
        // try-with-resources closes the service instance once the config is encoded.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            return RealtimeReplicationUtils.encodeVmConfig(vmwareVm.getConfig(), selectedDisks);
        }
    }

    /**
     * The IO filter daemon is pinged on 33088 with the pre-shared key only.
     */
    public PingResponse pingIoFilterDaemon(String ioFilterHost, byte[] preSharedKey) throws Exception {
        GetRealtimeReplicationServiceRequest getServiceRequestIOFilterDaemon = new GetRealtimeReplicationServiceRequest(ioFilterHost, 33088, null, preSharedKey, null);
        PingRequest pingRequest = new PingRequest();

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        RealtimeReplicationService realtimeIOFilterService = plugin.getRealtimeReplicationService(getServiceRequestIOFilterDaemon);

        return realtimeIOFilterService.sendRequest(pingRequest);
    }

    /**
     * The journal service is pinged on 33089 with the fingerprint only.
     */
    public PingResponse pingJournalService(String journalServiceHost, byte[] fingerprintInBytes) throws Exception {
        GetRealtimeReplicationServiceRequest getServiceRequestJournalService = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, null, null, fingerprintInBytes);
        PingRequest pingRequest = new PingRequest();

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        RealtimeReplicationService realtimeIOFilterService = plugin.getRealtimeReplicationService(getServiceRequestJournalService);

        return realtimeIOFilterService.sendRequest(pingRequest);
    }

    public void checkAndInstallJournalService(Long jobId) {
        List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = (List<TransporterMapping>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job job = gr.get(Job.class, jobId);
                    // Jobs of any other type yield null, and the method returns without queuing
                    // anything.
                    if (Job.TYPE.REAL_TIME_REPLICATION == job.getType()) {
                        JobOptions jobOptions = gr.reattach(job.getJobOptions());
                        return (T) gr.reattach(jobOptions.getTransporterMapping());
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            alerter.error(e);
            return;
        }

        if (transporterMappingList == null) {
            return;
        }

        // This is set when at least one target transporter lacks the journal service. The 5-second
        // wait therefore happens at most once per call, however many installs are queued.
        boolean sleepOneTime = false;
        for (TransporterMapping transporterMap : transporterMappingList) {
            // Only target-side mappings get the journal service.
            if (transporterMap.isTargetKind()) {
                TransporterHost th = transporterMap.getTransporterHost();
                if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                    sleepOneTime = true;
                }

                // A task is queued for every target transporter. The task rechecks support when it
                // runs, so transporters that already have the journal service are skipped there. A
                // failure inside a task is only logged.
                enqueue("services.transporter.task.install.journal.service.name", factory -> {
                    try {
                        if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                            CheckJournalStatusResponse checkJournalStatusResponse = isJournalServiceInstalled(th);
                            installNewJournalService(th, checkJournalStatusResponse);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
            }
        }

        if (sleepOneTime) {
            // wait for workers started.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                alerter.error(e);
            }
        }
    }

}
