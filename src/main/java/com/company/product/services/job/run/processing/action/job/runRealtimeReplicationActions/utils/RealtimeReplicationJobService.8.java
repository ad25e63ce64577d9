package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr18;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr24;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr29;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr30;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.nbr.controller.vmware.utils.Snapshot;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Real-time replication helpers: journal service checks and restarts over SSH, I/O filter daemon
 * checks, and cleanup of recovery sessions, snapshots and savepoints.
 */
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
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    /**
     * Builds a host detector that refreshes the VM in inventory and re-reads it by the job
     * object's source VID. Calls are serialized on this service instance, so concurrent detectors
     * never refresh at the same time. Any exception is logged and the detector returns null
     * instead of throwing.
     */
    private RealtimeReplicationService.HostDetector getHostDetector(final RunJobObjectActionRequest request,
            final JobObject jobObject, final VirtualMachine virtualMachine) {
        return () -> {
            synchronized (this) {
                // Refresh the VM in inventory so that its current host is picked up
                final List<VirtualMachine> virtualMachines = Arrays.asList(virtualMachine);
                try {
                    vmwareDiscoveryService.refresh(virtualMachines,
                            request.getJobObjectRunListener().getProgressListener());
                    final VirtualMachine refreshedVm = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    return getRealtimeReplicationHostInfo(refreshedVm);
                } catch (Exception e) {
                    alerter.error(e);
                    return null;
                }
            }
        };
    }

    /**
     * Reports two flags: true/true when the status command succeeds, true/false on exit code 3,
     * and false/false otherwise. It never throws: any Throwable, including a missing deployment
     * info, is logged and gives false/false. No SSH session is opened when the deployment has no
     * VM or the VM is served through a proxy transporter.
     */
    public CheckJournalStatusResponse isJournalServiceInstalled(final TransporterHost transporterHost) {
        Connection connection = null;
        try {
            final VmwareDeploymentInfo deploymentInfo = transporterHost.getVmwareDeploymentInfo();
            if (deploymentInfo.getVm() == null) {
                return new CheckJournalStatusResponse(false, false);
            }
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, deploymentInfo.getVm());
            if (proxyTransporter != null) {
                return new CheckJournalStatusResponse(false, false);
            }
            final String host = transporterHost.getHost();
            // Port 2221 is used when no SSH port is stored.
            final EndpointInfo endpointInfo = new EndpointInfo().setHostname(host)
                    .setPort(deploymentInfo.getSshPort() == null ? 2221 : deploymentInfo.getSshPort())
                    .setCredentials(new UsernamePasswordCredentials(
                            deploymentInfo.getUsername(),
                            deploymentInfo.getPassword()
                    ))
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setOs(PackageDeploymentService.OS.LINUX);
            final SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(), SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials());
            // One connection attempt only, so an unreachable host fails fast and reports
            // false/false.
            connectionInfo.setRetryCount(1);
            final ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            final ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            // The builder is configured once, and reset() is called before each command built from
            // it.
            ssh.configureBuilder(connectionInfo, builder);

            // Exit code 4 and any other non-zero code fall to the final branch and report the
            // service as missing.
            final ExecuteResponse journalService = ssh.execCmd(builder.reset()
                    .build("systemctl status nkv-journalsvc"));

            if (journalService.isSuccess()) {
                // journal service exists and running!
                alerter.l7info("service.realtime.replication.check.transporter.have.journal.service",
                        new Object[]{transporterHost.getName(), host, deploymentInfo.getSshPort()});
                return new CheckJournalStatusResponse(true, true);
            }

            // 3 - means that journal service status is inactive
            // 4 - means no such service
            else if (journalService.isFailure() && journalService.getExitCode() == 3) {
                alerter.l7info("service.realtime.replication.check.transporter.have.js.but.stopped",
                        new Object[]{transporterHost.getName(), host, deploymentInfo.getSshPort()});
                return new CheckJournalStatusResponse(true, false);
            } else {
                alerter.l7info("service.realtime.replication.check.transporter.not.have.js",
                        new Object[]{transporterHost.getName(), host, deploymentInfo.getSshPort()});
                return new CheckJournalStatusResponse(false, false);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return new CheckJournalStatusResponse(false, false);
        } finally {
            // The connection is opened last, so the early returns leave it null and skip the
            // close. A close failure is only logged, so it never replaces the value already
            // returned.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }


    /**
     * Returns true only when the restart command reports success. It has the same preconditions as
     * the status check: no VM or a proxy transporter gives false without connecting. It never
     * throws; errors are logged and give false.
     */
    public boolean restartJournalService(final TransporterHost transporterHost) {
        Connection connection = null;
        try {
            final VmwareDeploymentInfo deploymentInfo = transporterHost.getVmwareDeploymentInfo();
            if (deploymentInfo.getVm() == null) {
                return false;
            }

            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, deploymentInfo.getVm());
            if (proxyTransporter != null) {
                return false;
            }

            final String host = transporterHost.getHost();
            final EndpointInfo endpointInfo = new EndpointInfo().setHostname(host)
                    .setPort(deploymentInfo.getSshPort() == null ? 2221 : deploymentInfo.getSshPort())
                    .setCredentials(new UsernamePasswordCredentials(
                            deploymentInfo.getUsername(),
                            deploymentInfo.getPassword()
                    ))
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setOs(PackageDeploymentService.OS.LINUX);
            final SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(), SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            final ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            final ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            final ExecuteResponse restartJS = ssh.execCmd(
                    builder.reset()
                            .build("service nkv-journalsvc restart")
            );

            if (restartJS.isSuccess()) {
                alerter.l7info("service.realtime.replication.restart.js.success",
                        new Object[]{transporterHost.getName(), host, deploymentInfo.getSshPort()});
                return true;
            } else {
                // Not a success code
                alerter.l7info("service.realtime.replication.restart.js.failed",
                        new Object[]{transporterHost.getName(), host, deploymentInfo.getSshPort()});
                return false;
            }
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * A missing transporter or runtime info gives null for both values, but the response object
     * itself is always returned.
     */
    public PreSharedKeyAndFingerprintResponse getPreSharedKeyAndFingerprintOfTransporter(final EsxHost esxHost) throws Exception {
        final TransporterHost transporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
        final byte[] masterPassword =
                (transporterHost != null && transporterHost.getRuntimeInfo() != null) ?
                        transporterHost.getRuntimeInfo().getKeyInBytes() : null;
        final byte[] fingerprint = (transporterHost != null && transporterHost.getRuntimeInfo() != null)? transporterHost.getRuntimeInfo().getFingerprintInBytes() : null;
        return new PreSharedKeyAndFingerprintResponse(masterPassword, fingerprint);
    }

    /**
     * Does nothing when no real-time session id is stored. The transporter's runtime info must be
     * present, because both the key and the fingerprint are read from it.
     */
    public void handleStopRecover(final JobObject jobObject, final TransporterHost journalServiceTransporter) throws Exception {
        final String realtimeRecoverSessionId = jobObject.getRealtimeSessionId();

        if (realtimeRecoverSessionId != null && !realtimeRecoverSessionId.isEmpty()) {
            // Stop real-time recover session to clean up resources.
            final StopRecoveryRequest requestStopRecover = new StopRecoveryRequest()
                    .setRecoverySessionId(realtimeRecoverSessionId);
            // Each stop request carries its own random id.
            requestStopRecover.setId(UUID.randomUUID().toString());
            final byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
            RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                    journalServiceTransporter.getHost(),
                    33089,
                    null,
                    jobObject.getTargetVid(),
                    preSharedKey
                    , journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
            );
            final StopRecoveryResponse stopRecoveryResponse = realtimeReplicationService.sendRequestToCleanup(requestStopRecover);

            // The session id is cleared and saved only after a successful stop. After a failed
            // stop the id stays stored, so a later call retries the same session.
            if (stopRecoveryResponse.isSuccessful()) {
                jobObject.setRealtimeSessionId(null);
                gr.save(jobObject);
                alerter.l7info("service.realtime.replication.stop.recovery.success",
                        new Object[]{realtimeRecoverSessionId});

                final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                final VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                // The journal is closed for the VM looked up by the job object's source VID.
                final SourceItem replicaVm = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                doCloseJournal(plugin, (VirtualMachine) replicaVm, journalServiceTransporter);
            }
        }
    }

    /**
     * Removes snapshots named with the "Recovery point" prefix from the replica VM, then
     * savepoints whose UUID has the same prefix. If a snapshot removal throws, the method exits
     * and the savepoint cleanup never runs.
     */
    public void cleanupRecoveryPoint(final RunJobObjectActionRequest runJobObjectActionRequest) throws Exception {
        final JobObjectRunContext context = runJobObjectActionRequest.getContext();
        final SourceObject sourceObject = gr.reattach(context.getSourceObject());

        final String targetVid = sourceObject.getTargetVid();
        VirtualMachine replicaVm = InventoryUtils.getExisting(gr, targetVid);

        final VirtualMachine finalReplicaVm = replicaVm;
        final VmwareDiscoveryItem discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                final VirtualMachine vm = gr.reattach(finalReplicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }
        });

        final VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        // The VMware session is closed when the block ends, including on an exception.
        try (final VmwareService service = new VmwareService(hostInfo)) {
            final com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
            final VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
            // The snapshot tree is empty both when the VM reports no snapshot info and when it has
            // no root snapshots.
            if (snapTree == null || snapTree.length <= 0){
                // Nothing to do
            } else {
                final Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
                getAllSnapshots(snapTree, snapshots);
                if (snapshots.isEmpty()) {
                    // Nothing to do
                } else {
                    final List<VirtualMachineSnapshotTree> snapshotList = new ArrayList<>(snapshots.values());
                    for (final VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
                        // The prefix match is exact and case-sensitive. The same literal is used
                        // for the savepoint UUIDs below.
                        if (snapshotTreeItem.getName().startsWith("Recovery point")) {
                            alerter.l7info("service.realtime.replication.remove.snapshot.service",
                                    new Object[]{snapshotTreeItem.getName()});
                            // Each matching snapshot is removed with its own call, in whatever
                            // order the map values return.
                            Snapshot.remove(snapshotTreeItem.getSnapshot(), service, null);
                        }
                    }
                }
            }
        }

        // Remove savepoints

        final List<Savepoint> savepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                final VirtualMachine vm = gr.reattach(finalReplicaVm);
                return (T) gr.reattach(vm.getSavepoints());
            }
        });
        final List<String> spToRemove = new ArrayList<>();
        // Savepoints are read from the replica VM inside the read closure, the same way as the
        // discovery item above.
        for (Savepoint savepoint : savepoints) {
            if (savepoint.getUuid().startsWith("Recovery point")) {
                spToRemove.add(savepoint.getUuid());
            }
        }

        // The removal request is sent whenever a target VID exists, even if no savepoint matched
        // and the list is empty.
        if(targetVid != null) {
            final RemoveSavepointRequest removeSavepointRequest = new RemoveSavepointRequest(
                    BackupObject.REMOVE_ACTION.REAL_TIME_REPLICATION_CLEAN_UP
            )
                    .setTargetObjectVid(targetVid)
                    .setSavePointUuid(spToRemove);
            savepointService.removeSavepoint(removeSavepointRequest);
        }

    }

    /**
     * Returns the source VM only when the I/O filter daemon answers the ping and reports a listed
     * version. Every other outcome raises an alarm and returns null.
     */
    public VirtualMachine checkIoFilter(final SourceObject sourceObject, final SourceObjectInfo sourceObjectInfo) throws Exception {
        final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        final VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        final PingRequest pingRequest = new PingRequest();
        final VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        final String ioFilterHost = getIoFilterHost(sourceVm);
        alerter.l7info("service.realtime.replication.check.iofilter", new Object[]{ioFilterHost});

        final EsxHost esxHost = gr.reattach(sourceVm.getHost());
        final PreSharedKeyAndFingerprintResponse keyResponse = getPreSharedKeyAndFingerprintOfTransporter(esxHost);
        // Port 33088 on the host given by getIoFilterHost. No fingerprint is passed, and the
        // pre-shared key is null when the host has no I/O filter daemon transporter.
        final GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(
                ioFilterHost,
                33088,
                null,
                keyResponse.getPreSharedKey(),
                null
        );
        final RealtimeReplicationService realtimeIoFilterDaemonService = plugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);
        final PingResponse pingIoFilterDaemonResponse = realtimeIoFilterDaemonService.sendRequest(pingRequest);

        // Certificate errors raise RTR29 naming the ESX host. Authentication errors raise RTR30. A
        // null error or any other error falls through to the generic RTR18 alarm.
        if (!pingIoFilterDaemonResponse.isSuccessful()) {
            final Constants.ERROR apiError = pingIoFilterDaemonResponse.getError();
            if (apiError != null) {
                switch (apiError) {
                    case CERTIFICATE_EXPIRED:
                    case CERTIFICATE_CHANGED:
                        // Certificate invalid
                        final JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                                EventConstants.ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());

                        alerter.l7error("vmware.event.real.time.replication.rtr29.text",
                                new Object[]{esxHost.getName()});
                        EventRtr29 event = new EventRtr29(sourceObject.getJob(), sourceVm, jobTypeDescriptor, esxHost);
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,  event);
                        return null;
                    case AUTHENTICATION_FAILED:
                        // Auth failed
                        final JobTypeDescriptor jobTypeDescriptor2 = eventRenderingService.describe(
                                EventConstants.ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());
                        EventRtr30 event2 = new EventRtr30(sourceObject.getJob(), sourceVm, jobTypeDescriptor2);
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,  event2);
                        return null;
                    // Other error codes leave the switch and reach the generic alarm below.
                    default:
                        break;
                }
            }
            // Any other failure of the ping request
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventRtr18(sourceObjectInfo.getName()));
            return null;
        } else {
            // Ping successful, compare versions
            if (!RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.contains(pingIoFilterDaemonResponse.getVersion())) {
                alerter.l7error("vmware.event.real.time.replication.rtr24.text",
                        new Object[]{RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)});
                final EventRtr24 event = new EventRtr24(sourceObject.getJob());
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,  event);
                return null;
            } else {
                return sourceVm;
            }
        }
    }
}
