package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.ReplicaExclusiveLock;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.nakivo.nbr.controller.PluginInfoService;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.apache.commons.io.FileUtils;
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
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Autowired
    private PluginService pluginService;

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
    

    /**
     * Pings the journal service on a transporter using that transporter's own pre-shared key and
     * fingerprint. A null or unsuccessful ping gives false, and plugin errors propagate. Each call
     * creates a new plugin instance.
     */
    private boolean isJournalServiceRunning(TransporterHost th) throws Exception {
        byte[] preSharedKey = th.getRuntimeInfo().getKeyInBytes();
        byte[] fingerprintByKey = th.getRuntimeInfo().getFingerprintInBytes();
        RealtimeReplicationHostInfo journalServiceHostInfo = new RealtimeReplicationHostInfo(th.getHost(),
                33089,
                preSharedKey, fingerprintByKey);
        PingRequest requestTargetHaveJournalService = new PingRequest(journalServiceHostInfo);

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(
                PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        GetRealtimeReplicationServiceRequest getServiceRequest =
                new GetRealtimeReplicationServiceRequest(th.getHost(),
                        33089,
                        "TransporterVM-" + InventoryTypeService.toVid(th), preSharedKey, fingerprintByKey);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
        PingResponse responsePing = (PingResponse) realtimeReplicationService.sendRequest(requestTargetHaveJournalService);
        return responsePing != null && responsePing.isSuccessful();
    }

    /**
     * Checks that transporter can be deployed with source object to use data collector with HotAdd mode
     *
     * @param th transporter for check
     * @param sourceObject source object, object for check
     * @return true if this transporter can be used for source object data collector
     */
    public boolean canUseHotAddForTarget(final TransporterHost th,
                                         final SourceObject sourceObject) throws Exception {
        // Reattaching and walking deployment info to VM to host happen inside a read session. A
        // transporter with no deployment info, VM or host cannot use HotAdd, so the result is
        // false.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                TransporterHost localTransporterHost = (TransporterHost) gr.reattach(th);
                EsxHost transporterEsx = null;
                VmwareDeploymentInfo deploymentInfo = localTransporterHost.getVmwareDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getVm() != null) {
                    transporterEsx = deploymentInfo.getVm().getHost();
                }

                if (transporterEsx == null) {
                    return (T) Boolean.FALSE;
                }

                return (T) vmwareTransporterSelectionService.canUseHotAddForTarget(transporterEsx, sourceObject);
            }
        });
    }

    /**
     * Picks the transporter that hosts the journal service for a replica, and may return null.
     * Order of preference: the custom mapping of a running real-time replication job, then the
     * mapping of the last non-running one, then a default transporter chosen from the replica's
     * cluster, or from its host when it has no cluster.
     */
    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws Exception {
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
        GetDependentJobsResponse response = getDependentJobsOperation.run(
                GetDependentJobsRequest.create(replicaVid, Job.FILTER_TYPE.TARGETS));
        // get jobs if exist

        List<Job> jobs = response.getBlockingJobs();
        Job realtimeReplicationJob = null;
        List<Job> realtimeReplicationJobs = new ArrayList<>();
        // The first running real-time replication job wins and ends the scan. Non-running ones are
        // kept in the order the response lists them.
        if (!jobs.isEmpty()) {
            for (Job job : jobs) {
                if (Job.TYPE.REAL_TIME_REPLICATION == job.getType()) {
                    if (Job.STATUS.RUNNING == job.getStatus()) {
                        realtimeReplicationJob = job;
                        break;
                    } else {
                        realtimeReplicationJobs.add(job);
                    }
                }
            }
        }
        // no running job: take the last of the real-time replication jobs that are not running
        if (realtimeReplicationJob == null && !realtimeReplicationJobs.isEmpty()) {
            realtimeReplicationJob = realtimeReplicationJobs.get(realtimeReplicationJobs.size() - 1);
        }
        if (realtimeReplicationJob != null) {
            Identifiable[] sourceLuObjects = vmwareTransporterSelectionService.getTargetLuObjects(replicaVm);
            // if job is exist use transporter mapping
            TransporterMapping transporterMapping = vmwareTransporterSelectionService.getCustomTransporterMapping(realtimeReplicationJob.getJobOptions(),
                    false, sourceLuObjects);
            // The mapping is used only if it names a transporter with a host. Otherwise the
            // missing mapping is logged and default selection follows.
            if (transporterMapping != null && transporterMapping.getTransporterHost() != null
                    && transporterMapping.getTransporterHost().getHost() != null) {
                return transporterMapping.getTransporterHost();
            }
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                    "service.realtime.replication.not.detect.journal.service.transporter.mapping");
        } else{
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                    Lang.get("service.realtime.replication.corresponding.not.exist"));
        }
            // otherwise try to select a default transporter
        Collection<TransporterHost> transporterHosts = replicaVm.getCluster() != null ?
                vmwareTransporterService.getAllVmwareTransportersByCluster(replicaVm.getCluster()) :
                vmwareTransporterService.getAllVmwareTransportersByHost(replicaVm.getHost());
        TransporterHost bestCandidate = null;
        // Transporters that are inaccessible, not VMware, or without journal service support are
        // skipped. The first eligible one is kept as a fallback, and one on the replica's own ESX
        // host replaces it and ends the loop. Example: A on h1 and B on h2 with the replica on h2
        // gives B; with no transporter on h2 it gives A.
        for (TransporterHost th : transporterHosts) {
            if (!th.isAccessible() || !th.getType().equals(TransporterHost.TYPE.VMWARE)) {
                continue;
            }
            if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                continue;
            }
            if (bestCandidate == null) {
                bestCandidate = th;
            }
            //JS transporter should be on same host where replicated vm located
            if (th.getVmwareDeploymentInfo().getVm().getHost().equals(replicaVm.getHost())) {
                bestCandidate = th;
                break;
            }
        }
        // A null result is only logged here; callers must handle it.
        if (bestCandidate == null) {
            PluginInfoService.getService().warn(PluginInfoService.Component.REALTIME_REPLICATION,
                    Lang.get("service.realtime.replication.not.detect.journal.service.replica.host.cluster"));
        }
        return bestCandidate;
    }

    /**
     * Acts only on real-time replication jobs. For each job object it asks the journal service to
     * delete the replica's journal. When no journal service transporter is found, or the delete
     * fails, it attaches the journal disks the replica lacks. Errors are logged and never thrown.
     */
    public void deleteJournal(final Job job) {
        if (!Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) return;
        try {
            // get data under transaction
            List<JobObject> jobObjects = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job jobLocal = (Job) gr.reattach(job);
                    List<JobObject> jobObjects = gr.reattach(jobLocal.getObjects());
                    return (T) gr.reattach(jobObjects);
                }
            });

            // One plugin instance serves every job object and is used only by the disk attach
            // fallback.
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(
                    PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            for (JobObject jobObject : jobObjects) {
                try {
                    jobObject = gr.reattach(jobObject);
                    TransporterHost journalServiceTransporter = detectJournalServiceTransporter(jobObject.getSourceVid());
                    String journalServiceHost = journalServiceTransporter == null ? null :
                            journalServiceTransporter.getHost();
                    if (jobObject.getTargetVid() == null) {
                        continue;
                    }
                    SourceItem replicaVm = (SourceItem) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                    // A replica that is not a VMware VM throws. The catch below logs it and goes
                    // on with the next object.
                    if (!(replicaVm instanceof VirtualMachine)) {
                        throw new FeatureNotSupportedException(
                                Lang.get("service.realtime.replication.stop.data.capture.source.item.error"));
                    }
                    String requestId = UUID.randomUUID().toString();
                    VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, (VirtualMachine) replicaVm);

                    VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
                    String vmMorId = targetVmInfo.getMorId();
                    VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem((VirtualMachine) replicaVm);
                    VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
                    // The connection stays open for the thumbprint and for the fallback's managed
                    // object calls, and is closed when this block ends.
                    try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
                        String thumbprint = replicaVmwareService.getThumbprint();

                        // Host credentials come from the replica's host info, while the thumbprint
                        // is read over the replica's discovery connection.
                        DeleteJournalRequest request =
                                new DeleteJournalRequest(targetHostInfo.getHost(),
                                        targetHostInfo.getPort(),
                                        targetHostInfo.getUsername(),
                                        targetHostInfo.getPassword(),
                                        thumbprint,
                                        vmMorId);
                        request.setId(requestId);
                        DeleteJournalResponse response = null;
                        // The delete request goes out only when a transporter with a host was
                        // found.
                        if (journalServiceHost != null) {
                            byte[] preSharedKey = journalServiceTransporter == null ? null :
                                        journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
                            byte[] fingerprintByKey = journalServiceTransporter == null ? null :
                                        journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes();
                            RealtimeReplicationService realtimeReplicationService =
                                    getRealtimeReplicationService(journalServiceHost,
                                            33089,
                                            null,
                                            replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
                                            preSharedKey,
                                            fingerprintByKey);
                            response = (DeleteJournalResponse) realtimeReplicationService.sendRequest(request);
                        }
                        // The fallback runs when no journal service transporter was found or the
                        // delete reported failure. A null response from a transporter that has a
                        // host does not trigger it.
                        if (journalServiceHost == null || (response != null && !response.isSuccessful())) {
                            com.vmware.vim25.mo.VirtualMachine replicaVmwareVm = Vm.newObject(vmMorId, replicaVmwareService);
                            List<String> journalDiskPaths = new ArrayList<>();
                            VirtualDevice[] devices = replicaVmwareVm.getConfig().getHardware().getDevice();
                            VirtualDisk vDisk;
                            VirtualDiskFlatVer2BackingInfo backingInfo;
                            for (VirtualDevice device : devices) {
                                if (device instanceof VirtualDisk) {
                                    vDisk = (VirtualDisk) device;
                                    // Every disk backing is cast to the flat ver2 type. Any other
                                    // backing type throws here, and the exception is logged by the
                                    // per-object catch.
                                    backingInfo = (VirtualDiskFlatVer2BackingInfo) vDisk.getBacking();
                                    if (RealtimeReplicationUtils.isJournalDisk(backingInfo.getFileName())) {
                                        journalDiskPaths.add(backingInfo.getFileName());
                                    }
                                }
                            }
                            // Four or more journal disks already attached means nothing is
                            // attached for this object, and the loop moves on to the next one.
                            if (!journalDiskPaths.isEmpty() && journalDiskPaths.size() >= 4) {
                                continue;
                            }
                            List<String> journalDiskPathsToAttach = new ArrayList<>();
                            String vmPath = FilenameUtils.getPath((String) replicaVmwareVm.getCurrentProperty("config.files.vmPathName"));
                            // Each of the four journal disk names is queued unless the collected
                            // list holds that exact string. The path is built from the folder of
                            // the .vmx path. For example, "[ds1] vm1/vm1.vmx" gives "[ds1] vm1/",
                            // so "[ds1] vm1/journal.vmdk" is queued.
                            if (!journalDiskPaths.contains("journal.vmdk")) { journalDiskPathsToAttach.add(vmPath + "journal.vmdk"); }
                            if (!journalDiskPaths.contains("block.vmdk")) { journalDiskPathsToAttach.add(vmPath + "block.vmdk"); }
                            if (!journalDiskPaths.contains("frame.vmdk")) { journalDiskPathsToAttach.add(vmPath + "frame.vmdk"); }
                            if (!journalDiskPaths.contains("index.vmdk")) { journalDiskPathsToAttach.add(vmPath + "index.vmdk");}
                            // The attach call carries the replica's hypervisor host info and VM
                            // id, not the journal transporter.
                            RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                            AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest().setVmwareHypervisorHostInfo(replicaHostInfo)
                                    .setVmMorId(vmMorId).setDisksPath(journalDiskPathsToAttach);
                            realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
                            alerter.l7info("vmware.real.time.replication.attach.journal.disks", vmMorId, journalDiskPathsToAttach);
                        }
                    }
                } catch (Exception e) {
                    // A failure on one job object does not stop the rest.
                    alerter.error(e);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Reads a page of journal recovery points for a replica while holding the replica's exclusive
     * lock for the whole call.
     */
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String journalServiceHost,
                                                                      byte[] preSharedKey,
                                                                      byte[] fingerprint,
                                                                      String replicaVid,
                                                                      Long startTime,
                                                                      Long endTime,
                                                                      int startCount,
                                                                      int itemCount,
                                                                      int sortOrder)
            throws JobServiceException {
        RealtimeRecoveryPointResponseDto result = new RealtimeRecoveryPointResponseDto();
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
        // The check comes before locking, because the lock is created for this VM.
        if (replicaVm == null) {
            throw new JobServiceException(Lang.get("service.realtime.replication.replica.vm.is.null"));
        }

        ReplicaExclusiveLock lock = ReplicaExclusiveLock.createLock(lockService, replicaVm,
                LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, LockOwner.create(
                        Lang.get("service.realtime.replication.replica.exclusive.service.lock"))
        );
        // The lock is taken before the try, so a failed lock throws without reaching the unlock in
        // finally. Only the lock exception's message is kept.
        try { lock.lock(); } catch (LockException e) {
            throw new JobServiceException(e.getMessage());
        }
        try {
            GetJournalRecoveryPointsRequest request = new GetJournalRecoveryPointsRequest();

            VmwareDiscoveryItem sourceDi = replicaVm.getDiscoveryItem();
            VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
            String thumbprint;
            String vmMorId = replicaVm.getMorId();
            // This connection is opened only to read the thumbprint and is closed before the
            // journal service is called.
            try (VmwareService vmService = new VmwareService(sourceHostInfo)) {
                thumbprint = vmService.getThumbprint();
            }

            // Zero means no bound and is sent as null. A null argument fails while unboxing; the
            // exception is caught below and rethrown as JobServiceException, so callers pass 0
            // rather than null.
            if (startTime == 0l) {
                startTime = null;
            }
            if (endTime == 0l) {
                endTime = null;
            }
            request.setHost(sourceDi.getHost())
                    .setPort(sourceDi.getPort())
                    .setUsername(sourceDi.getUsername())
                    .setPassword(sourceDi.getPassword())
                    .setThumbprint(thumbprint)
                    .setVmMorId(vmMorId)
                    .setStartTime(startTime)
                    .setEndTime(endTime)
                    .setStartCount(startCount)
                    .setItemCount(itemCount)
                    .setSortAscending(sortOrder);
            // The request is tied to the replica's current real-time session.
            request.setSessionId(replicaVm.getRealtimeSessionId());
            RealtimeReplicationService realtimeReplicationService =
                    getRealtimeReplicationService(journalServiceHost,
                            33089,
                            null,
                            replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
                            preSharedKey,
                            fingerprint);
            GetJournalRecoveryPointResponse response =
                    realtimeReplicationService.getJournalRecoveryPoint(request);
            if (response == null) {
                throw new Exception(Lang.get("service.realtime.replication.recovery.point.failed"));
            }
            if (!response.isSuccessful()) {
                throw new RealtimeReplicationJobException(response);
            }
            List<JournalRecoveryPoint> rpList = response.getJournalRecoveryPointList();
            result.setRealtimeRecoveryPointDtoList(DtoHelperService.createRealtimeRecoveryPointDtos(rpList));
            result.setTotalCount(response.getTotalCount());
            // The result echoes the normalized times, so a bound passed as 0 comes back as null.
            result.setStartTime(startTime);
            result.setEndTime(endTime);
            result.setReplicaVid(replicaVid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Collects logs from every ESX host in the clusters that have an IO filter. Returns null on
     * any exception. A stop request or an exception deletes the files collected so far.
     */
    public CollectLogResponse collectSourceIOFilterLogs(final ProgressListener progressListener) {
        boolean doCleanup = false;
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);
            // The list exists before the first host is collected, so the finally block can delete
            // partial results.
            collectedLogHolder = new ArrayList();
            for (IoFilter ioFilter : ioFilters) {
                final Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);
                    for (EsxHost esxHost : esxHostList) {
                        PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(esxHost));
                        collectedLogHolder.add(
                                        collect(tempFolder, esxHost.getHostname(), true, progressListener, response.getPreSharedKey(), response.getFingerprint())
                                );
                        // Stopping sets doCleanup, so files already collected are deleted in
                        // finally after the response is built.
                        if (progressListener != null && progressListener.isStopped()) {
                            doCleanup = true;
                            break;
                        }
                    }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (final Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            if (doCleanup && collectedLogHolder != null) {
                for (CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }
}
