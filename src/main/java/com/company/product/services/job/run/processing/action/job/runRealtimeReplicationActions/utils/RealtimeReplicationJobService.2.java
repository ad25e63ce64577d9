package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr22;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr23;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr5;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Runs realtime replication calls for VMware VMs. Journal service calls go to the journal service
 * transporter on port 33089. IO filter daemon calls go to the source VM's ESXi host on port 33088.
 */
@Service
public class RealtimeReplicationJobService {
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private PluginService pluginService;

    /**
     * Asks the journal service for the replica VM's journal extents. The request carries the
     * replica host's address, credentials and TLS thumbprint.
     */
    public GetJournalExtentsResponse getJournalExtents(final VirtualMachine replicaVm, final TransporterHost journalServiceTransporter) throws Exception {
        // Uses the transporter's own key and fingerprint and has no host detector, because the
        // transporter address comes from the stored host record.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                journalServiceTransporter.getHost(),
                33089,
                null,
                replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
                journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
                journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
        );

        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();

        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        String thumbprint;
        // The connection is opened only to read the host thumbprint, and try-with-resources closes
        // it.
        try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
            thumbprint = replicaVmwareService.getThumbprint();
        }

        alerter.l7info("service.realtime.replication.prepare.journal.extent");
        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);
        return realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
    }

    /**
     * Asks the IO filter daemon on the source host to prepare a test failover for the job object's
     * realtime session.
     */
    public PrepareTestFailoverResponse prepareTestFailover(final VirtualMachine sourceVm, JobObject jobObject, final TransporterHost journalServiceTransporter) throws Exception {
        final String sessionId = jobObject.getRealtimeSessionId();

        final String ioFilterHost = getIoFilterHost(sourceVm);
        alerter.l7info("service.realtime.replication.prepare.test.failover.iofilter", ioFilterHost);

        // When the daemon's host must be found again, this refreshes discovery for the source VM
        // and rebuilds host info from the re-read entity, not from values captured here. On
        // failure it logs and returns null.
        RealtimeReplicationService.HostDetector hostDetector = () -> {
            List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
            try {
                vmwareDiscoveryService.refresh(virtualMachines, null);
                VirtualMachine sourceItem2 = gr.get(VirtualMachine.class, sourceVm.getId());
                return getRealtimeReplicationHostInfo(sourceItem2);

            } catch (Exception e) {
                alerter.error(e);
            }
            return null;
        };

        // The pre-shared key comes from the source VM's current host, re-read from the database.
        PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceVm).getHost());

        GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(
                ioFilterHost,
                33088,
                response.getPreSharedKey(),
                hostDetector,
                "SourceVM-" + InventoryTypeService.toVid(sourceVm),
                null);

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

        RealtimeReplicationService realtimeIoFilterDaemonService = plugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);

        // The security token is built from the journal transporter's key together with the command
        // value, so each token is tied to one command. A transporter without runtime info gives a
        // null key here.
        PrepareTestFailoverRequest prepareTestFailoverRequest = new PrepareTestFailoverRequest(sessionId,
                RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo() == null ? null
                        : journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.PREPARE_TEST_FAILOVER.getValue()));

        return (PrepareTestFailoverResponse) realtimeIoFilterDaemonService.sendRequest(prepareTestFailoverRequest);
    }

    /**
     * Asks the IO filter daemon on the source host to clean up a test failover for the given
     * session.
     */
    public CleanupTestFailoverResponse cleanupTestFailover(final VirtualMachine sourceVm, final String sessionId,
                                                           final TransporterHost journalServiceTransporter) throws Exception {
        final String ioFilterHost = getIoFilterHost(sourceVm);
        alerter.l7info("service.realtime.replication.cleanup.test.failover.iofilter", ioFilterHost);

        RealtimeReplicationService.HostDetector hostDetector = () -> {
            List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
            try {
                vmwareDiscoveryService.refresh(virtualMachines, null);
                VirtualMachine sourceItem2 = gr.get(VirtualMachine.class, sourceVm.getId());
                return getRealtimeReplicationHostInfo(sourceItem2);

            } catch (Exception e) {
                alerter.error(e);
            }
            return null;
        };

        PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceVm).getHost());

        GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(
                ioFilterHost,
                33088,
                response.getPreSharedKey(),
                hostDetector,
                "SourceVM-" + InventoryTypeService.toVid(sourceVm),
                null);

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

        RealtimeReplicationService realtimeIoFilterDaemonService = plugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);
        // Unlike prepareTestFailover, this reads the runtime info without a null check.
        CleanupTestFailoverRequest cleanupTestFailoverRequest = new CleanupTestFailoverRequest(sessionId,
                RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.CLEANUP_TEST_FAILOVER.getValue()));
        return (CleanupTestFailoverResponse) realtimeIoFilterDaemonService.sendRequest(cleanupTestFailoverRequest);
    }

    /**
     * Queries the IO filter daemon for the state of the job object's realtime session.
     */
    public GetSessionStatusResponse getSessionStatus(final JobObject jobObject, final VirtualMachine sourceItem, final ProgressListener progressListener) throws Exception {

        GetSessionStatusRequest getSessionStatusRequest = new GetSessionStatusRequest(jobObject.getRealtimeSessionId());
        // Each status request gets a fresh random id.
        getSessionStatusRequest.setId(UUID.randomUUID().toString());

        String ioFilterHost = getIoFilterHost(sourceItem);

        RealtimeReplicationService.HostDetector hostDetector = () -> {
            List<VirtualMachine> virtualMachines = Arrays.asList(sourceItem);
            try {
                // Unlike the other detectors, this one reports refresh progress and re-reads the
                // source by the job object's source vid.
                vmwareDiscoveryService.refresh(virtualMachines, progressListener);
                VirtualMachine sourceItem2 = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                return getRealtimeReplicationHostInfo(sourceItem2);
            } catch (Exception e) {
                alerter.error(e);
            }
            return null;
        };
        PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceItem).getHost());
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                ioFilterHost,
                33088,
                hostDetector,
                jobObject.getTargetVid(),
                response.getPreSharedKey(),
                null);

        return (GetSessionStatusResponse) realtimeReplicationService.sendRequest(getSessionStatusRequest);
    }

    /**
     * Returns the address used to reach the IO filter daemon for the VM's current host. The lookup
     * runs inside a read closure so lazy host data can be loaded.
     */
    public String getIoFilterHost(final VirtualMachine sourceItem) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine sourceItemLocal = gr.reattach(sourceItem);

                String ioFilterHost = sourceItemLocal.getHost().getName();
                // For a standalone host, the discovery item's host address is used instead of the
                // host name.
                if (sourceItemLocal.getHost().isStandalone()) {
                    ioFilterHost = sourceItemLocal.getDiscoveryItem().getHost();
                }

                return (T) ioFilterHost;
            }
        });
    }

    /**
     * Builds connection info for the IO filter daemon. The address follows the same standalone
     * rule as getIoFilterHost, the port is 33088, and the key is the host's pre-shared key.
     */
    public RealtimeReplicationHostInfo getRealtimeReplicationHostInfo(final VirtualMachine sourceItem) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine sourceItemLocal = gr.reattach(sourceItem);
                EsxHost host = sourceItemLocal.getHost();
                String ioFilterHost = host.getName();
                if (host.isStandalone()) {
                    ioFilterHost = sourceItemLocal.getDiscoveryItem().getHost();
                }
                byte[] preSharedKey = null;
                try {
                    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceItem.getHost()));
                    preSharedKey = response.preSharedKey;
                } catch (Exception e) {
                    // execute() declares no checked exceptions here, so lookup failures are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }

                return (T) new RealtimeReplicationHostInfo(ioFilterHost, 33088, preSharedKey, null);
            }
        });
    }

    /**
     * Returns false and raises an alarm when the source is not found or inaccessible, or when the
     * replica exists but is not found or inaccessible.
     */
    public boolean checkStatusSourceVmAndReplicaVm(JobObject sourceObject) {

        // getExisting is used for the source, so it must exist in the inventory.
        SourceItem sourceItem = (SourceItem) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        if (sourceItem.getCondition().isNotFound() || sourceItem.getCondition().isInaccessible()) {
            BasicEvent event = new EventRtr22(sourceObject.getJob(), sourceItem, sourceItem.getCondition());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return false;
        }

        // The replica is fetched with get, and a null result counts as acceptable, so a missing
        // replica does not fail the check.
        VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (targetVm != null && (targetVm.getCondition().isNotFound() || targetVm.getCondition().isInaccessible())) {
            BasicEvent event = new EventRtr23(sourceObject.getJob(), targetVm, sourceItem);
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return false;
        }

        return true;
    }

    /**
     * Fetches the replica's current RPO from the journal service and stores it on the replica VM.
     * A null thumbprint is read from the replica host. Passing a thumbprint avoids opening an
     * extra connection.
     */
    public GetCurrentRpoResponse updateCurrentRpo(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isUpdated, String thumbprint) throws Exception {
        JobObject jobObject = gr.reattach(sourceObject);
        VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());

        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();

        if (thumbprint == null) {
            try (VmwareService replicaVmwareService = new VmwareService(hostInfo)) {
                thumbprint = replicaVmwareService.getThumbprint();
            }
        }

        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();

        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                journalServiceTransporter.getHost(),
                33089, null,
                sourceObject.getTargetVid(),
                preSharedKey, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

        GetCurrentRpoRequest getCurrentRpoRequest = createGetCurrentRpoRequest(targetHostInfo, targetVmMorId, thumbprint);

        GetCurrentRpoResponse response = (GetCurrentRpoResponse) realtimeReplicationService.sendRequest(getCurrentRpoRequest);

        // A null or unsuccessful response leaves the stored RPO unchanged and is returned as is.
        if (response != null && response.isSuccessful()) {
            // A missing RPO in the response counts as 0.
            Integer rpoNew = response.getRpo() == null ? 0 : response.getRpo();

            // The job object is re-read after the remote call, before the replica is loaded for
            // saving.
            jobObject = gr.reattach(jobObject);
            VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
            if (targetVm == null) {
                return response;
            }

            int rpoOld = (targetVm.getRpo() == null) ? 0 : targetVm.getRpo();
            Integer rpo = getRpo(jobObject);

            // This branch fires when the new value is below the objective while the stored value
            // was above it. Example: objective 5 minutes gives 300; old 400 and new 120 match,
            // while old 250 and new 120 do not. If not isUpdated, the value is logged and stored
            // as 0. Otherwise a warning is raised.
            if (rpoNew < rpo && rpo < rpoOld) {
                if (!isUpdated) {
                    alerter.l7info("service.realtime.replication.rpo.real.value.rollback", rpoNew);
                    rpoNew = 0;
                } else {
                    // The EventRtr5 warning is not repeated while an earlier one for the job is
                    // still not dismissed.
                    if (!alerter.existNotDismissed(jobObject.getJob(), EventRtr5.class)) {
                        BasicEvent event = new EventRtr5(localReplicaVm.getName());
                        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
                    }
                }
            }

            targetVm.setRpo(rpoNew);
            gr.save(targetVm);
        }

        return response;
    }

    /**
     * Returns the job's recovery point objective in the unit of the value passed as
     * GetCurrentRpoResponse's RPO. A MINUTE objective is multiplied by 60, so 5 becomes 300. Other
     * types are returned unchanged, and a null objective gives 0.
     */
    private int getRpo(final JobObject jobObject) throws Exception {
        JobObject finalJobObject = jobObject;
        RealtimeReplicationJobRetention realtimeReplicationJobRetention = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Job job = gr.reattach(finalJobObject.getJob());
                JobOptions jobOptions = gr.reattach(job.getJobOptions());
                return (T) gr.reattach(jobOptions.getRealtimeReplicationJobRetention());
            }
        });
        int rpo = (realtimeReplicationJobRetention.getRecoveryPointObjective() == null) ? 0 : realtimeReplicationJobRetention.getRecoveryPointObjective();
        RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention.getRecoveryPointObjectiveType();
        if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
            rpo = 60 * rpo;
        }
        return rpo;
    }

    /**
     * Carries the replica host's address, credentials and thumbprint along with the target VM's
     * MOR id.
     */
    private GetCurrentRpoRequest createGetCurrentRpoRequest(final VmwareHostInfo hostInfo, final String targetVmMorId, final String thumbprint) {
        GetCurrentRpoRequest getCurrentRPORequest = new GetCurrentRpoRequest()
                .setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setVmMorId(targetVmMorId)
                .setThumbprint(thumbprint);

        return getCurrentRPORequest;
    }

    /**
     * Returns the manually configured target transporter for the run's source object. Any
     * Throwable is logged and null is returned, so callers must handle null.
     */
    public TransporterHost getJournalServiceTransporter(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());
            SourceObject sourceObject = (SourceObject) gr.reattach(jobObjectRunContext.getSourceObject());
            return vmwareTransporterSelectionService.getManuallyConfiguredTargetTransporter(sourceObject, job.getJobOptions());

        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Same as the Job/SourceObject overload, using the run context. Failures are logged and give
     * null.
     */
    public TransporterHost getJournalServiceTransporterForForgottenReplica(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            return getJournalServiceTransporterForForgottenReplica(jobObjectRunContext.getJob(), jobObjectRunContext.getSourceObject());
        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Like getJournalServiceTransporter, but passes true as the last selection argument. Failures
     * are logged and give null.
     */
    public TransporterHost getJournalServiceTransporterForForgottenReplica(Job job, SourceObject sourceObject) {
        try {
            Job reattachedJob = gr.reattach(job);
            SourceObject reattachedSource = gr.reattach(sourceObject);
            return vmwareTransporterSelectionService.getManuallyConfiguredTargetTransporter(reattachedSource, reattachedJob.getJobOptions(), true);

        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    public enum OrphanJournalDetachOutcome {
        REMOVED,
        NOTHING_MATCHED,
        INCOMPLETE
    }
}
