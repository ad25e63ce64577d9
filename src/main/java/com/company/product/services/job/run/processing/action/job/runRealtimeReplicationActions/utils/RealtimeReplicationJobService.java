/*
 * Spring service that drives the VMware side of real-time replication jobs. It talks to the
 * per-host I/O filter daemon and to the journal service on a transporter through plugin
 * RealtimeReplicationService clients, and keeps snapshots, savepoints, locks, job records and
 * tenant inventory copies in line with them. Most journal calls follow one path: read the
 * replica's host credentials, MoRef and connection thumbprint, build a request from them, and send
 * it through a client made by getRealtimeReplicationService from the transporter's key and
 * fingerprint. Daemon calls instead take their key from the I/O filter daemon transporter
 * registered for the source VM's ESXi host, and pass a detector that refreshes the VM and
 * recomputes where to connect. Inventory objects are reattached through gr, often inside
 * readAndReturn closures, before their associations are followed, and several methods hold
 * transporter or replica locks that they release in finally blocks.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import ch.ethz.ssh2.Connection;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentServiceException;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.deploy.core.DeployUtils;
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
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem.STATE;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.SelectAndLockTransportersIoFilterResponse;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr18;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr22;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr23;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr24;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr28;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr29;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr30;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr5;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr9;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn4;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.ReplicaExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.realtime.dto.CollectLogResponse.CollectedFileHolder;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.encryption.EncryptionUtils;
import com.nakivo.nbr.controller.PluginInfoService;
import com.nakivo.nbr.controller.execution.ActionException;
import com.nakivo.nbr.controller.execution.StoppedActionException;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.Snapshot;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs realtime replication calls for VMware VMs. Journal service calls go to the journal service
 * transporter on port 33089. IO filter daemon calls go to the source VM's ESXi host on port 33088.
 *
 * Real-time replication helpers: journal service checks and restarts over SSH, I/O filter daemon
 * checks, and cleanup of recovery sessions, snapshots and savepoints.
 *
 * Spring service for real-time replication job work: IoFilter daemon discovery, journal disk
 * attachment, failover cleanup, and job execution bookkeeping.
 *
 * This keeps tenant copies of master-tenant VMware inventory and real-time replication
 * transporters in step. Tenant objects point back to their master object through the
 * masterTenantVid attribute.
 */
@Service
public class RealtimeReplicationJobService {
    private static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    /**
     * Wait limit passed to the non-job load request in assignTransporterLoadNonJob. If the request
     * ends with TIMED_OUT, that method throws a TransporterSelectionException with the "load full"
     * message.
     */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;
    /**
     * Owner label for the exclusive transporter lock that installNewJournalService takes. It is
     * built once, when the class loads, by nesting one localized message inside another.
     */
    private static final LockOwner LOCK_OWNER_JOURNALSERVICE_DEPLOY = LockOwner.create(Lang.get("services.transporter.lock.owner.base", Lang.get("services.transporter.journal.service.lock.deployment", new Object[0])));
    /**
     * Counter shared by every log download of this singleton. callGetLog puts the next value into
     * each local file name, so two hosts or two calls that return the same remote name still get
     * separate files. Example: esx1_7_vmkernel.log and esx1_8_vmkernel.log.
     */
    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);
    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    protected RunAsService runAsService;
    /**
     * Main job logger. Most log lines in this class and every job-execution alarm go through it,
     * and several plugin instances use it for both of their log channels.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    /**
     * Takes the transporter-source alarms raised while the journal service is installed:
     * EventRtrn4 when the install succeeds, EventRtr28 when it fails.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerterTransporter;
    /**
     * Second log channel. It is handed to PluginLogServiceImpl and to the SSH service next to the
     * main alerter.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private IOFilterService ioFilterService;
    /**
     * Entity resolver for inventory, job and transporter records. Objects are reattached through
     * it before their associations are read, and multi-step reads are wrapped in its readAndReturn
     * closures.
     */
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
    /**
     * Finds the jobs that use a given replica as a target. detectJournalServiceTransporter reads
     * the blocking jobs from its response.
     */
    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;
    /**
     * Grants and releases the transporter and replica locks used in this class.
     * waitForTransporterJournalServiceDeployments also polls it for the lock status of
     * transporters.
     */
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
     * Asks vCenter which I/O filters are installed on the source VM's cluster. It returns true at
     * the first filter that VmwareUtils.validateIoFilterDaemon accepts by name and operation type,
     * and logs that filter's VIB URL. A VM without a cluster yields false, and so does a cluster
     * for which the query returns null or no matching filter. The service instance is closed by
     * try-with-resources on every path.
     */
    public boolean hasProductIoFilterInstalled(final SourceObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // Reattached before its cluster reference is followed.
        sourceVm = gr.reattach(sourceVm);
        final Cluster cluster = gr.reattach(sourceVm.getCluster());
        if (cluster != null) {
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {

                final ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                final IoFilterManager ioFilterManager = si.getIoFilterManager();
                final ClusterIoFilterInfo[] clusterIoFilterInfos = ioFilterManager.queryIoFilterInfo(clusterComputeResource);

                // A null answer is logged together with the cluster MoRef before false is
                // returned. An empty array simply falls through the loop to the same false.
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
     * Assigns the I/O filter storage policy to the source VM through IoFilterServiceUtils. When
     * that call returns a vCenter task, the method blocks until the task ends and returns true
     * only if the result equals "success", ignoring case. When no task comes back there is nothing
     * to wait for, and the method returns true.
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

    /**
     * Makes sure the journal service transporter's VM has the SCSI controllers that
     * setupScsiControllers sets up in non-replica mode, which means up to four. Every failure is
     * logged and swallowed, so isJournalServiceSupport and installNewJournalService carry on even
     * when vCenter cannot be reached.
     */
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
     * Replica counterpart of the transporter check. In replica mode at most one controller is
     * added per call, and only while the device manager reports fewer than four free SCSI device
     * slots. Errors are logged, not thrown.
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

    /**
     * Counts the VM's SCSI controllers and, below four, adds more through
     * VirtualMachineDeviceManager. While counting it records the highest controller device key,
     * every bus number in use and the first controller seen, and passes them to
     * addScsiControllers. Example: a transporter with one controller gets 4 - 1 = 3 more. A
     * replica with two controllers and only two free slots gets one.
     */
    private void setupScsiControllers(String morId, com.vmware.vim25.mo.VirtualMachine vmwareVm, boolean isReplica) throws Exception {
        int totalScsiController = 0;
        int maxDeviceKey = 0;
        List<Integer> usedBusNumbers = new ArrayList<>();
        VirtualSCSIController defaultScsiController = null;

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
        // Four or more controllers: nothing is added, whether the VM is a replica or a
        // transporter.
        if (totalScsiController >= 4) {
            return;
        }
        int totalScsiControllerToAdd;
        VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
        // Replicas are judged by free device slots rather than by controller count, and grow by
        // one controller per call.
        if (isReplica) {
            int availableDeviceCount = virtualMachineDeviceManager.getAvailableDeviceCountForScsiControllers();
            if (availableDeviceCount >= 4) {
                return;
            }
            totalScsiControllerToAdd = 1;
        } else {
            // Transporters are brought straight up to four controllers in one call.
            totalScsiControllerToAdd = 4 - totalScsiController;
        }

        alerter.l7info("service.realtime.replication.quality.scsi.added", morId, vmwareVm.getName(), totalScsiControllerToAdd);
        virtualMachineDeviceManager.addScsiControllers(maxDeviceKey, usedBusNumbers, totalScsiControllerToAdd, defaultScsiController);
    }

    /**
     * Deletes one end of the replica's journal extent list on the journal service: the first
     * extent when isOldest is true, the last one otherwise. That extent is deleted only when its
     * details show a refId equal to value, or when both are null; every other case returns null.
     * When the deleted extent was the only one and had no refId, the whole journal is deleted as
     * well. No transporter or no target vid returns null. A failed listing, or an empty list,
     * throws RealtimeReplicationJobException.
     */
    public DeleteJournalExtentResponse deleteJournalExtent(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isOldest, final String value) throws Exception {
        if (journalServiceTransporter == null) {
            alerter.l7warn("service.realtime.replication.selected.transporter.not.found");
            return null;
        }
        // Reattached so the target vid is read from the stored job object.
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
        // The thumbprint of the replica's discovery item connection goes into every journal
        // request. The VMware session is opened only to read it and is closed at once.
        try (VmwareService replicaVmwareService = new VmwareService(hostInfo)) {
            thumbprint = replicaVmwareService.getThumbprint();
        }
        final String journalServiceHost = journalServiceTransporter.getHost();
        boolean isDeleteJournal = false;

        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        byte[] fingerprintInBytes = journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes();
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, sourceObject.getTargetVid(), preSharedKey, fingerprintInBytes);

        GetJournalExtentsResponse response = realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
        if (response.isSuccessful()) {
            List<JournalExtent> journalExtentList = response.getJournalExtentList();
            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                throw new RealtimeReplicationJobException("Internal error", "Journal extent list is null");
            }
            // Example: with three extents, isOldest false selects index 2 and isOldest true
            // selects index 0.
            int journalExtentSize = journalExtentList.size();
            int index = 0;
            if (!isOldest) {
                index = journalExtentSize - 1;
            }
            JournalExtent latestJournalExtent = journalExtentList.get(index);

            GetJournalExtentDetailsResponse journalExtentDetailsResponse = null;
            // An extent without an id cannot be queried. The details response stays null, and the
            // method returns null below.
            if (latestJournalExtent != null && latestJournalExtent.getId() != null) {
                journalExtentDetailsResponse = getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent, journalServiceHost, sourceObject.getTargetVid(), preSharedKey, fingerprintInBytes);
            }
            // Matching rule. A null value matches only an extent whose refId is null, and a
            // non-null value matches only an equal refId.
            // checkAndRemoveOldestJournalExtentIfNeeded passes the oldest snapshot's name here, so
            // only the extent tied to that snapshot is removed.
            if (journalExtentDetailsResponse != null && journalExtentDetailsResponse.getJournalExtent() != null
                    && ((value == null && journalExtentDetailsResponse.getJournalExtent().getRefId() == null)
                    || (journalExtentDetailsResponse.getJournalExtent().getRefId() != null
                    && journalExtentDetailsResponse.getJournalExtent().getRefId().equals(value)))
            ) {
                DeleteJournalExtentRequest deleteJournalExtentRequest = createDeleteJournalExtent(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
                DeleteJournalExtentResponse deleteJournalExtentResponse = (DeleteJournalExtentResponse) realtimeReplicationService.sendRequest(deleteJournalExtentRequest);
                // The delete response is not checked before this decision. Only the extent count
                // and the refId read earlier decide whether the journal goes too.
                if (journalExtentSize == 1 && journalExtentDetailsResponse.getJournalExtent().getRefId() == null) {
                    isDeleteJournal = true;
                }
                if (isDeleteJournal) {
                    // The journal delete uses the same replica credentials, thumbprint and MoRef
                    // as the extent delete, through the same client. Its response is not read.
                    DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(),
                            targetHostInfo.getPort(),
                            targetHostInfo.getUsername(),
                            targetHostInfo.getPassword(),
                            thumbprint, targetVmMorId);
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
     * Form for callers that hold only the replica VM and the transporter. It derives the replica's
     * host info, MoRef and thumbprint, uses the replica vid as the client label and the
     * transporter's key and fingerprint, and then delegates to the private overload.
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
     * Sends a GetJournalExtentDetails request for one extent id through a newly built journal
     * service client. No success check is made here; callers test the response themselves.
     */
    private GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(final VmwareHostInfo targetHostInfo, final String targetVmMorId, final String thumbprint, final JournalExtent latestJournalExtent,
                                                                            final String journalServiceHost, final String targetVid, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, targetVid, preSharedKey, fingerprint);

        GetJournalExtentDetailsRequest journalExtentDetailsRequest = createJournalExtentDetailsRequest(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
        return (GetJournalExtentDetailsResponse) realtimeReplicationService.sendRequest(journalExtentDetailsRequest);
    }

    /**
     * Packs the replica host credentials, the VM MoRef, the thumbprint and the extent id into a
     * request with a fresh random id.
     */
    private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(final VmwareHostInfo hostInfo, final String vmMorId, final String thumbprint, final String journalExtendId) {
        GetJournalExtentDetailsRequest request = new GetJournalExtentDetailsRequest()
                .setHost(hostInfo.getHost()).setUsername(hostInfo.getUsername()).setPassword(hostInfo.getPassword())
                .setPort(hostInfo.getPort()).setMorId(vmMorId).setJournalExtentId(journalExtendId).setThumbprint(thumbprint);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * Returns the last element of the extent list, which this class treats as the newest extent.
     * An unsuccessful response, or a null or empty list, throws RealtimeReplicationJobException,
     * so callers never receive null.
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

    /**
     * Lists the journal extents kept for a replica. The client is built first, labelled with the
     * replica vid; the request then carries the replica's host credentials, MoRef and thumbprint.
     * The response is returned unchecked, so every caller tests isSuccessful itself.
     */
    public GetJournalExtentsResponse getJournalExtents(final VirtualMachine replicaVm, final TransporterHost journalServiceTransporter) throws Exception {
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
        try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
            thumbprint = replicaVmwareService.getThumbprint();
        }

        alerter.l7info("service.realtime.replication.prepare.journal.extent");
        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);
        return realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
    }

    /**
     * Asks the I/O filter daemon on the source VM's ESXi host to prepare a test failover for the
     * job object's realtime session. The daemon connection uses the key of that host's I/O filter
     * daemon transporter. The request's security token is built from the journal service
     * transporter's key instead, or from null when that transporter has no runtime info. The
     * plugin instance logs to alerter on both of its channels.
     */
    public PrepareTestFailoverResponse prepareTestFailover(final VirtualMachine sourceVm, JobObject jobObject, final TransporterHost journalServiceTransporter) throws Exception {
        final String sessionId = jobObject.getRealtimeSessionId();

        final String ioFilterHost = getIoFilterHost(sourceVm);
        alerter.l7info("service.realtime.replication.prepare.test.failover.iofilter", ioFilterHost);

        // Detector handed to the plugin. It refreshes the source VM in inventory, reloads it by id
        // and recomputes the daemon host info; if any step fails it logs the error and returns
        // null.
        RealtimeReplicationService.HostDetector hostDetector = () -> {
            List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
            try {
                vmwareDiscoveryService.refresh(virtualMachines, null);
                VirtualMachine refreshedSourceVm = gr.get(VirtualMachine.class, sourceVm.getId());
                return getRealtimeReplicationHostInfo(refreshedSourceVm);

            } catch (Exception e) {
                alerter.error(e);
            }
            return null;
        };

        // The connection key comes from the daemon transporter registered for the VM's current
        // ESXi host, read after reattaching the VM.
        PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceVm).getHost());

        // The label argument is "SourceVM-" plus the source vid, whereas the journal calls in this
        // class pass the replica vid.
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

        PrepareTestFailoverRequest prepareTestFailoverRequest = new PrepareTestFailoverRequest(sessionId,
                RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo() == null ? null
                        : journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.PREPARE_TEST_FAILOVER.getValue()));

        return (PrepareTestFailoverResponse) realtimeIoFilterDaemonService.sendRequest(prepareTestFailoverRequest);
    }

    /**
     * Counterpart of prepareTestFailover that sends the cleanup command for a session id supplied
     * by the caller. Here the token reads the journal transporter's runtime info without a null
     * guard, so that transporter must have runtime info.
     */
    public CleanupTestFailoverResponse cleanupTestFailover(final VirtualMachine sourceVm, final String sessionId,
                                                           final TransporterHost journalServiceTransporter) throws Exception {
        final String ioFilterHost = getIoFilterHost(sourceVm);
        alerter.l7info("service.realtime.replication.cleanup.test.failover.iofilter", ioFilterHost);

        RealtimeReplicationService.HostDetector hostDetector = () -> {
            List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
            try {
                vmwareDiscoveryService.refresh(virtualMachines, null);
                VirtualMachine refreshedSourceVm = gr.get(VirtualMachine.class, sourceVm.getId());
                return getRealtimeReplicationHostInfo(refreshedSourceVm);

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
        CleanupTestFailoverRequest cleanupTestFailoverRequest = new CleanupTestFailoverRequest(sessionId,
                RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.CLEANUP_TEST_FAILOVER.getValue()));
        return (CleanupTestFailoverResponse) realtimeIoFilterDaemonService.sendRequest(cleanupTestFailoverRequest);
    }

    /**
     * Queries the I/O filter daemon for the state of the job object's realtime session. Its
     * detector reports refresh progress through the given listener and reloads the VM by the job
     * object's source vid. The client is labelled with the target vid and gets no fingerprint.
     */
    public GetSessionStatusResponse getSessionStatus(final JobObject jobObject, final VirtualMachine sourceItem, final ProgressListener progressListener) throws Exception {

        GetSessionStatusRequest getSessionStatusRequest = new GetSessionStatusRequest(jobObject.getRealtimeSessionId());
        getSessionStatusRequest.setId(UUID.randomUUID().toString());

        String ioFilterHost = getIoFilterHost(sourceItem);

        RealtimeReplicationService.HostDetector hostDetector = () -> {
            List<VirtualMachine> virtualMachines = Arrays.asList(sourceItem);
            try {
                vmwareDiscoveryService.refresh(virtualMachines, progressListener);
                VirtualMachine refreshedSourceVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                return getRealtimeReplicationHostInfo(refreshedSourceVm);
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
     * Returns the address used to reach the I/O filter daemon: the ESXi host's inventory name or,
     * for a standalone host, the host address stored on the VM's discovery item. The read runs
     * inside gr.readAndReturn on a reattached copy of the VM.
     */
    public String getIoFilterHost(final VirtualMachine sourceItem) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine sourceItemLocal = gr.reattach(sourceItem);

                String ioFilterHost = sourceItemLocal.getHost().getName();
                if (sourceItemLocal.getHost().isStandalone()) {
                    ioFilterHost = sourceItemLocal.getDiscoveryItem().getHost();
                }

                return (T) ioFilterHost;
            }
        });
    }

    /**
     * Uses the same host choice as getIoFilterHost, paired with port 33088 and the key of that
     * host's I/O filter daemon transporter; the fingerprint slot stays null. A failure while
     * reading the key leaves the closure as a RuntimeException wrapping the cause.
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
                    throw new RuntimeException(e);
                }

                return (T) new RealtimeReplicationHostInfo(ioFilterHost, 33088, preSharedKey, null);
            }
        });
    }

    /**
     * Returns false and raises a job-execution alarm in two cases: the source VM is not found or
     * inaccessible (EventRtr22), or a target VM exists but is not found or inaccessible
     * (EventRtr23). A target vid that resolves to nothing passes, because the second check needs a
     * non-null VM.
     */
    public boolean checkStatusSourceVmAndReplicaVm(JobObject sourceObject) {

        SourceItem sourceItem = (SourceItem) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        if (sourceItem.getCondition().isNotFound() || sourceItem.getCondition().isInaccessible()) {
            BasicEvent event = new EventRtr22(sourceObject.getJob(), sourceItem, sourceItem.getCondition());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return false;
        }

        VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (targetVm != null && (targetVm.getCondition().isNotFound() || targetVm.getCondition().isInaccessible())) {
            BasicEvent event = new EventRtr23(sourceObject.getJob(), targetVm, sourceItem);
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return false;
        }

        return true;
    }

    /**
     * Reads the replica's current RPO from the journal service and stores it on the target VM. A
     * null RPO in a successful response counts as 0. If the new value is below the configured
     * objective while the stored one was above it, the value is zeroed when isUpdated is false;
     * otherwise it is kept and EventRtr5 is raised, unless an undismissed one already exists for
     * the job. Unsuccessful responses are returned without saving anything.
     */
    public GetCurrentRpoResponse updateCurrentRpo(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isUpdated, String thumbprint) throws Exception {
        JobObject jobObject = gr.reattach(sourceObject);
        VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());

        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();

        // A caller that already holds a thumbprint passes it in, and no VMware session is opened.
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

        if (response != null && response.isSuccessful()) {
            Integer rpoNew = response.getRpo() == null ? 0 : response.getRpo();

            // The job object is reattached and the target VM reread after the remote call. If the
            // target no longer resolves, the response is returned and nothing is saved.
            jobObject = gr.reattach(jobObject);
            VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
            if (targetVm == null) {
                return response;
            }

            int rpoOld = (targetVm.getRpo() == null) ? 0 : targetVm.getRpo();
            Integer rpo = getRpo(jobObject);

            // Example: objective 5 with type MINUTE gives 300. Stored 400 and new 120 satisfy 120
            // < 300 < 400, so the rollback branch runs. A null stored RPO reads as 0 and can never
            // satisfy rpo < rpoOld.
            if (rpoNew < rpo && rpo < rpoOld) {
                if (!isUpdated) {
                    alerter.l7info("service.realtime.replication.rpo.real.value.rollback", rpoNew);
                    rpoNew = 0;
                } else {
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
     * Reads the job's recovery point objective from its retention options inside readAndReturn.
     * The value is multiplied by 60 when the type is MINUTE; other types are returned as stored,
     * and a null objective counts as 0. Example: 15 with MINUTE gives 900, and 15 with any other
     * type gives 15.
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
     * Builds the RPO query from the replica's host credentials, MoRef and thumbprint. No request
     * id is assigned in this builder.
     */
    private GetCurrentRpoRequest createGetCurrentRpoRequest(final VmwareHostInfo hostInfo, final String targetVmMorId, final String thumbprint) {
        return new GetCurrentRpoRequest()
                .setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setVmMorId(targetVmMorId)
                .setThumbprint(thumbprint);
    }

    /**
     * Returns the transporter configured by hand as the target transporter for this source object
     * in the job options. Anything thrown on the way is logged and turned into null.
     */
    public TransporterHost getJournalServiceTransporter(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            return vmwareTransporterSelectionService.getManuallyConfiguredTargetTransporter(sourceObject, job.getJobOptions());

        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Same lookup for a replica that is being forgotten, taking the job and source object from the
     * run context and delegating to the Job/SourceObject overload.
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
     * Passes true as the extra argument of getManuallyConfiguredTargetTransporter, after
     * reattaching both objects. Any throwable is logged and turned into null.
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

	/**
	 * Result of an orphan journal disk detach. REMOVED means the matched disks were removed.
	 * NOTHING_MATCHED means the transporter VM had no disk in any orphan folder. INCOMPLETE covers
	 * every input, lock, lookup and removal failure.
	 */
	public enum OrphanJournalDetachOutcome {
		REMOVED,
		NOTHING_MATCHED,
		INCOMPLETE
	}

	/**
	 * Derives the orphan folder from the forgotten replica's .vmx path and delegates to the
	 * folder-set overload. FilenameUtils.getPath keeps everything up to the last separator, so
	 * "[ds1] rep1/rep1.vmx" gives "[ds1] rep1/". A missing replica, transporter or identity info
	 * returns INCOMPLETE with reason no-replica-identity, and a null path or a path with no folder
	 * returns INCOMPLETE with reason no-folder.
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
		// Guard clauses return INCOMPLETE before any lock is taken, each logging its reason tag:
		// first no-folder, then no-transporter-vm.
		if (journalServiceTransporter == null || orphanFolders == null || orphanFolders.isEmpty()) {
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"no-folder", "", ""});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		// Comma-joined folder list, used only in log messages.
		String foldersLabel = String.join(",", orphanFolders);
		VirtualMachine transporterVm = journalServiceTransporter.getVmwareDeploymentInfo() == null ?
													   null : journalServiceTransporter.getVmwareDeploymentInfo().getVm();
		if (transporterVm == null) {
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"no-transporter-vm", "", foldersLabel});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		// The lock is taken outside the main try, so the finally block only ever unlocks a lock
		// that was actually acquired. A failure to lock returns INCOMPLETE with reason
		// lock-failed.
		TransporterExclusiveLock lock;
		try {
			lock = TransporterExclusiveLock.createLock(lockService, journalServiceTransporter, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);
			lock.lock();
		} catch (Exception e) {
			alerter.warn(e);
			alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"lock-failed", transporterVm.getMorId(), foldersLabel});
			return OrphanJournalDetachOutcome.INCOMPLETE;
		}
		try {
			String transporterMorId = transporterVm.getMorId();
			VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(transporterVm);
			VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
			try (VmwareService service = new VmwareService(hostInfo)) {
				// Reads the transporter VM's live device list from VMware rather than from
				// inventory.
				com.vmware.vim25.mo.VirtualMachine transporterVmwareVm = Vm.newObject(transporterMorId, service);
				List<String> orphanDiskPaths = new ArrayList<>();
				for (VirtualDevice device : transporterVmwareVm.getConfig().getHardware().getDevice()) {
					if (!(device instanceof VirtualDisk)) {
						continue;
					}
					VirtualDeviceBackingInfo backing = device.getBacking();
					// Only file-backed virtual disks have a path to compare. Other devices, and
					// disks without a file name, are skipped.
					if (backing instanceof VirtualDeviceFileBackingInfo) {
						String fileName = ((VirtualDeviceFileBackingInfo) backing).getFileName();
						if (fileName == null) {
							continue;
						}
						// The folder comparison is exact string equality on getPath output.
						// Example: disk "[ds1] rep1/journal.vmdk" gives "[ds1] rep1/" and matches
						// the folder captured from "[ds1] rep1/rep1.vmx".
						String diskFolder = FilenameUtils.getPath(fileName);
						if (orphanFolders.contains(diskFolder)) {
							orphanDiskPaths.add(fileName);
						}
					}
				}
				if (orphanDiskPaths.isEmpty()) {
					alerter.l7info("service.realtime.replication.transporter.orphan.journal.disks.none.matched", new Object[]{foldersLabel, transporterMorId});
					return OrphanJournalDetachOutcome.NOTHING_MATCHED;
				}
				// Full disk file names, not folders, are passed for removal. Only the boolean
				// result decides between REMOVED and INCOMPLETE.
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
			// Any exception after locking, including a failed VMware connection, becomes
			// INCOMPLETE with reason exception. The lock is still released by finally.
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
			// Only real-time replication jobs qualify. Other job types and null inputs return null
			// without logging.
			if (job == null || job.getType() != Job.TYPE.REAL_TIME_REPLICATION || forgottenReplicaSource == null) {
				return null;
			}
			SourceObject sourceObject = gr.reattach(forgottenReplicaSource);
			Object target = InventoryUtils.get(gr, sourceObject.getTargetVid());
			// A target that does not resolve to a VirtualMachine, or whose identity info, path or
			// folder is missing, returns null silently.
			if (!(target instanceof VirtualMachine)) {
				return null;
			}
			VirtualMachine replica = (VirtualMachine) target;
			if (replica.getIdentityInfo() == null) {
				return null;
			}
			String replicaVmPath = replica.getIdentityInfo().getVmPath();
			String orphanFolder = replicaVmPath == null ? null : FilenameUtils.getPath(replicaVmPath);
			if (orphanFolder == null || orphanFolder.isEmpty()) {
				return null;
			}
			// The transporter is reduced to its vid, which executeOrphanJournalCleanup resolves
			// again later. An unresolved transporter is logged with reason transporter-unresolved.
			TransporterHost transporter = getJournalServiceTransporterForForgottenReplica(job, sourceObject);
			if (transporter == null) {
				alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"transporter-unresolved", "", orphanFolder});
				return null;
			}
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
		// A null or empty target list is a no-op.
		if (targets == null || targets.isEmpty()) {
			return;
		}
		// The LinkedHashMap and LinkedHashSet keep the order in which targets arrived and drop
		// duplicate folders. Example: (f1,T1), (f2,T1), (f1,T1), (f1,T2) become T1 -> {f1, f2} and
		// T2 -> {f1}, so T1 is locked only once for both of its folders.
		Map<String, Set<String>> foldersByTransporter = new LinkedHashMap<>();
		for (OrphanJournalCleanupTarget target : targets) {
			// Null targets and targets missing a field are skipped without logging.
			if (target == null || target.transporterVid() == null || target.orphanFolder() == null) {
				continue;
			}
			foldersByTransporter.computeIfAbsent(target.transporterVid(), key -> new LinkedHashSet<>()).add(target.orphanFolder());
		}
		for (Map.Entry<String, Set<String>> entry : foldersByTransporter.entrySet()) {
			try {
				// A transporter that no longer resolves is logged with reason
				// transporter-unresolved, and its folders are left as they are.
				TransporterHost resolved = (TransporterHost) InventoryUtils.get(gr, entry.getKey());
				if (resolved == null) {
					alerter.l7warn("service.realtime.replication.transporter.orphan.journal.disks.incomplete", new Object[]{"transporter-unresolved", entry.getKey(), String.join(",", entry.getValue())});
					continue;
				}
				// The outcome is not inspected here, because the detach method logs its own
				// result.
				detachOrphanedJournalDisksFromTransporter(entry.getValue(), resolved);
			} catch (Throwable t) {
				// cleanup failure must not affect subsequent cleanup targets
				alerter.warn(t);
			}
		}
	}

	/**
	 * Asks the journal service for the size of the replica's journal. The source object must be a
	 * JobObject, since it is cast before it is reattached. A thumbprint passed in is reused;
	 * otherwise one is read from the replica's discovery item connection. The response is returned
	 * unchecked.
	 */
	public GetJournalSizeResponse getJournalSize(SourceObject sourceObject,
												 TransporterHost journalServiceTransporter,
												 String thumbprint) throws Exception {
		JobObject jobObject = gr.reattach((JobObject)sourceObject);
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
	 * Loads the VM's discovery item inside a readAndReturn closure. On any exception the stack
	 * trace is printed and null is returned, so callers receive null here rather than an
	 * exception.
	 */
	public VmwareDiscoveryItem getVmwareDiscoveryItem(final VirtualMachine virtualMachine) {
		VmwareDiscoveryItem discoveryItem = null;
		try {
			discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() {
					VirtualMachine vm = gr.reattach(virtualMachine);
					return (T) gr.reattach(vm.getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return discoveryItem;
	}

	/**
	 * Builds the journal size query from the replica's host credentials, MoRef and thumbprint,
	 * with a fresh random request id.
	 */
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
		request.setId(UUID.randomUUID().toString());
		return request;
	}

	/**
	 * Same fields as the size request, for listing the replica's journal extents, with a fresh
	 * random request id.
	 */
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

	/**
	 * Adds the extent id to the replica credentials, thumbprint and MoRef, with a fresh random
	 * request id.
	 */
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

	/**
	 * Creates a fresh VMware plugin instance on every call and asks it for a realtime replication
	 * client bound to host and port. The uuid is whatever label the caller supplies, mostly a
	 * replica vid. hostDetector is null for journal service calls in this class, and daemon calls
	 * here pass a null fingerprint.
	 */
	private RealtimeReplicationService getRealtimeReplicationService(final String host,
																	 final int port,
																	 final RealtimeReplicationService.HostDetector hostDetector,
																	 final String uuid,
																	 byte[] preSharedKey,
																	 byte[] fingerprint) throws Exception {
		PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
		VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
		GetRealtimeReplicationServiceRequest getRealtimeServiceRequest =
				new GetRealtimeReplicationServiceRequest(host, port, preSharedKey, hostDetector, uuid, fingerprint);
		return plugin.getRealtimeReplicationService(getRealtimeServiceRequest);
	}

	/**
	 * Sends the job's session id, the current time in milliseconds and the given configuration
	 * text to the journal service. A failure while sending is logged and turns into a null return;
	 * failures while building the client still throw.
	 */
	public SetConfigResponse setConfig(JobObject sourceObject,
									   TransporterHost journalServiceTransporter,
									   String configInformation) throws Exception {
		JobObject jobObject = gr.reattach(sourceObject);
		Long currentTime = System.currentTimeMillis();
		SetConfigRequest setConfigRequest = new SetConfigRequest(jobObject.getRealtimeSessionId(), currentTime, configInformation);
		String journalServiceHost = journalServiceTransporter.getHost();
		byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
		RealtimeReplicationService realtimeReplicationService =
					getRealtimeReplicationService(
							journalServiceHost,
							33089,
							null,
							jobObject.getTargetVid(),
							preSharedKey,
							journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
		try {
			return (SetConfigResponse) (Object) realtimeReplicationService.sendRequest(setConfigRequest);
		} catch (Exception e) {
			alerter.error(e);
		}
		return null;
	}

	/**
	 * Fetches the Linux x86_64 journal service installer from package storage and returns its
	 * file.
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
	 * Fetches the VAIO7 I/O filter bundle, a Linux x86_64 zip archive, from package storage.
	 */
	public File getIoFilterBundleVaio7() throws PackageStorageException {
		GetPackageRequest request = new GetPackageRequest()
											.setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO7)
											.setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
											.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
											.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
		return packageStorageService.getPackage(request).getPackageFile();
	}

	/**
	 * Same lookup for the VAIO8 I/O filter bundle.
	 */
	public File getIoFilterBundleVaio8() throws PackageStorageException {
		GetPackageRequest request = new GetPackageRequest()
											.setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO8)
											.setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
											.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
											.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
		return packageStorageService.getPackage(request).getPackageFile();
	}

	/**
	 * Makes sure the newest journal extent of a replica points at a reference snapshot. If the
	 * extent already has a refId, nothing more happens and the result is true. Otherwise a new
	 * reference snapshot is taken on the replica, its name is stored on the extent, and the result
	 * is true. A target that is not a VirtualMachine throws FeatureNotSupportedException before
	 * any work starts.
	 */
	public boolean handleSaveReferencePoint(String targetVid, TransporterHost journalServiceTransporter) throws Throwable {
		boolean isSuccess = false;

		SourceItem targetVm = InventoryUtils.getExisting(gr, targetVid);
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
				// The detailed extent replaces the listed one only when the details call succeeds.
				// Otherwise the refId check uses the listed extent.
				if (journalExtentDetailResponse.isSuccessful()) {
					latestJournalExtent = journalExtentDetailResponse.getJournalExtent();
				}

				// An extent that already has a reference snapshot needs nothing more. The finally
				// block still closes the journal before true is returned.
				if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
					isSuccess = true;
					return isSuccess;
				}
			} catch (Exception e) {
				alerter.error(e);
			}

			// No extent means there is nothing to mark, and the method returns false.
			if (latestJournalExtent != null) {
				String snapshotName = createSnapshotOnReplica(targetVid, plugin);

				latestJournalExtent.setRefId(snapshotName);
				saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVm, journalServiceHost, latestJournalExtent, keyInBytes, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
				isSuccess = true;
			}
		} finally {		
			// The journal is always closed, and its errors are swallowed, so they can neither
			// change the result nor hide an earlier exception.
			try {
				doCloseJournal(plugin, (VirtualMachine) targetVm, journalServiceTransporter);
			} catch (Exception e) {
				// do nothing
			}	
		}

		return isSuccess;
	}

	/**
	 * Turns a job failure into one alarm. A RealtimeReplicationJobException that carries an API
	 * error is first mapped by that code. The second stage then alerts only when nothing was
	 * raised yet and the failure is neither a stop nor a STOPPED message. The source object must
	 * resolve to a VirtualMachine, since it is cast to build the EventError18 descriptor.
	 */
	public void handleAlertFromConnectionErrorCode(final Throwable th, boolean isJournalService, boolean isReplication, SourceObject sourceObject, Job job) {
		BasicEvent event = null;
		if (th instanceof RealtimeReplicationJobException && ((RealtimeReplicationJobException) th).getApiError() != null) {
			Constants.ERROR error = ((RealtimeReplicationJobException) th).getApiError();
			// Connection-type errors get specific events. During replication, a journal-side
			// failure raises EventRtr14 and a daemon-side one EventRtr13; outside replication the
			// event is EventRtrf3. Any other API error code raises EventError18 carrying that
			// code.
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
		// Example: a CONNECTION_REFUSED exception raises one Rtr event above and nothing here. A
		// plain IOException raises EventError18 with its message. A StoppedActionException raises
		// nothing.
		if (th instanceof StoppedActionException) {
			return;
		} else if (th instanceof RealtimeReplicationJobException) {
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
	 * Closes the replica's journal on the journal service, then detaches the journal disks from
	 * the replica VM and logs each detached path. An unsuccessful close throws
	 * RealtimeReplicationJobException and leaves the disks attached. The client comes from the
	 * given plugin, not from getRealtimeReplicationService, and the request gets a fresh UUID id.
	 */
	public void doCloseJournal(VmwarePlugin plugin, VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
		String requestId = UUID.randomUUID().toString();
		VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
		VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
		String targetVmMorId = targetVmInfo.getMorId();
		VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
		VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
		String thumbprint;
		try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
			thumbprint = replicaVmwareService.getThumbprint();
		}

		CloseJournalRequest request = createRequest(targetHostInfo, thumbprint, targetVmMorId);
		request.setId(requestId);
		byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
		RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(new GetRealtimeReplicationServiceRequest(journalServiceTransporter.getHost(), 33089, replicaVm == null ? null : InventoryTypeService.toVid(replicaVm), preSharedKey, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()));
		CloseJournalResponse response = realtimeReplicationService.sendRequest(request);
		if (response.isSuccessful()) {
			alerter.info("Close journal action is successful");
			PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
			PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, replicaVm.getMorId());
			String vmMorId = replicaVm.getMorId();
			DetachJournalDisksRequest requestDetach = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(replicaHostInfo);
			// Detaching runs only after a successful close, using the replica's plugin host info.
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
	 * Copies the replica host's address, port and credentials into a close request, along with the
	 * thumbprint and VM MoRef.
	 */
	private CloseJournalRequest createRequest(VmwareHostInfo sourceHostInfo, String thumbprint, String vmMorId) {
		String host = sourceHostInfo.getHost();
		String username = sourceHostInfo.getUsername();
		String password = sourceHostInfo.getPassword();
		int port = sourceHostInfo.getPort();
		return new CloseJournalRequest(host, port, username, password, thumbprint, vmMorId);
	}

	/**
	 * Takes a "Reference point <timestamp>" snapshot of the replica and returns its name. The
	 * journal disks are detached before the snapshot and attached again afterwards from the paths
	 * the detach returned. Any failure, including a false snapshot result, is rethrown as
	 * RealtimeReplicationJobException with the create-snapshot message.
	 */
	public String createSnapshotOnReplica(String vid, VmwarePlugin plugin) throws RealtimeReplicationJobException {
		try {
			VirtualMachine localReplicaVm = InventoryUtils.getExisting(gr, vid);
			VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
			VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);

			// This client is requested without endpoint details. Only its detach and attach
			// operations, which take the replica's host info, are used.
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
				throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"));
			}

			AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest().setVmwareHypervisorHostInfo(hostInfo).setVmMorId(localReplicaVm.getMorId()).setDisksPath(detachedDisksPath);
			realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
			alerter.l7info("service.realtime.replication.attach.after.create.snapshot", attachJournalDisksRequest.getDisksPath());

			return createSnapshotRequest.getSnapshotName();
		} catch (Throwable t) {
			throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"), t);
		}
	}

	/**
	 * Same snapshot flow for a given VM, but with a plugin instance created here, and the detached
	 * journal disks are not attached back in this method. Any failure is rethrown as
	 * RealtimeReplicationJobException.
	 */
	public String createSnapshot(VirtualMachine targetVm) throws RealtimeReplicationJobException {
		try {
			VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, targetVm);
			VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
			String targetVmMorId = targetVmInfo.getMorId();

			alerter.l7info("service.realtime.replication.create.snapshot.prepare");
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
	 * Stores the extent on the journal service, together with whatever refId the caller set on it.
	 * The targetIoFilterHost argument is used as the journal service host on port 33089; callers
	 * in this class pass the journal transporter's host. An unsuccessful response throws
	 * RealtimeReplicationJobException.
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
		// Carries the whole extent object, not only its id, along with the replica credentials,
		// MoRef and thumbprint, and a fresh random request id.
		SaveReferencePointRequest request = new SaveReferencePointRequest()
				.setHost(hostInfo.getHost())
				.setPort(hostInfo.getPort())
				.setUsername(hostInfo.getUsername()).setPassword(hostInfo.getPassword())
				.setVmMorId(vmMorId).setJournalExtent(journalExtent).setThumbprint(thumbprint);

		request.setId(UUID.randomUUID().toString());
		return request;
	}

	/**
	 * Name and description are both "Reference point " plus the current time, formatted with
	 * LocaleUtils.getTimestampFormat10En. The name becomes the extent's refId, and
	 * removeRedundantSnapshots filters on this prefix.
	 */
	private CreateSnapshotRequest createTakeSnapshotRequest(VmwareHostInfo hostInfo, String vmMorId) {
		final String timeStamp = new SimpleDateFormat(LocaleUtils.getTimestampFormat10En()).format(new Date());
		final String snapshotName = "Reference point " + timeStamp;
		return new CreateSnapshotRequest()
				.setHostInfo(hostInfo).setSnapshotName(snapshotName).setSnapshotDescription(snapshotName)
				.setVmMorId(vmMorId);

	}

	/**
	 * Only VMware transporters are checked over SSH; other types, and any exception, report
	 * (false, false). When the service exists, the transporter VM's SCSI controllers are also set
	 * up, whether or not the service runs.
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

    /**
     * Pings the journal service on the transporter with its key and fingerprint and reports
     * whether the ping succeeded. A null response counts as not running. The client label is
     * "TransporterVM-" plus the transporter vid.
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
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Reattached so the deployment VM and its host are read from the stored
                // transporter.
                TransporterHost localTransporterHost = gr.reattach(th);
                EsxHost transporterEsx = null;
                VmwareDeploymentInfo deploymentInfo = localTransporterHost.getVmwareDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getVm() != null) {
                    transporterEsx = deploymentInfo.getVm().getHost();
                }

                // False when the transporter has no deployment VM or that VM has no host.
                // Otherwise the selection service decides for the ESXi host.
                if (transporterEsx == null) {
                    return (T) Boolean.FALSE;
                }

                return (T) vmwareTransporterSelectionService.canUseHotAddForTarget(transporterEsx, sourceObject);
            }
        });
    }

    /**
     * Picks the journal service transporter for a replica. The transporter mapping of a real-time
     * replication job that targets the replica comes first. Without a job, or without a usable
     * mapping, a capable VMware transporter is chosen near the replica. Returns null when none
     * qualifies.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws Exception {
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
        GetDependentJobsResponse response = getDependentJobsOperation.run(
                GetDependentJobsRequest.create(replicaVid, Job.FILTER_TYPE.TARGETS));
        // get jobs if exist

        List<Job> jobs = response.getBlockingJobs();
        Job realtimeReplicationJob = null;
        List<Job> realtimeReplicationJobs = new ArrayList<>();
        if (!jobs.isEmpty()) {
            // The first running real-time replication job wins. Jobs that are not running are
            // collected in the order the dependency query returned them.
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
            // The replica's target objects are matched against the job's custom transporter
            // mapping. A mapping counts only when its transporter has a host address.
            Identifiable[] sourceLuObjects = vmwareTransporterSelectionService.getTargetLuObjects(replicaVm);
            // if job is exist use transporter mapping
            TransporterMapping transporterMapping = vmwareTransporterSelectionService.getCustomTransporterMapping(realtimeReplicationJob.getJobOptions(),
                    false, sourceLuObjects);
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
        // Fallback over the transporters of the replica's cluster, or of its host when it has no
        // cluster. Inaccessible, non-VMware and journal-unsupported transporters are skipped. The
        // first eligible one is kept unless a later one runs on the replica's own ESXi host, which
        // ends the scan at once.
        TransporterHost bestCandidate = null;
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
        if (bestCandidate == null) {
            PluginInfoService.getService().warn(PluginInfoService.Component.REALTIME_REPLICATION,
                    Lang.get("service.realtime.replication.not.detect.journal.service.replica.host.cluster"));
        }
        return bestCandidate;
    }

    /**
     * For each object of a real-time replication job, asks the journal service to delete the
     * replica's journal. When no journal transporter is found, or the delete reports failure, it
     * inspects the replica's disks instead and attaches whichever of journal, block, frame and
     * index .vmdk are missing from the VM's folder. A failure on one object is logged and the loop
     * moves on; other job types return at once.
     */
    public void deleteJournal(final Job job) {
        if (!Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) return;
        try {
            // get data under transaction
            List<JobObject> jobObjects = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job jobLocal = gr.reattach(job);
                    List<JobObject> jobObjects = gr.reattach(jobLocal.getObjects());
                    return (T) gr.reattach(jobObjects);
                }
            });

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(
                    PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            for (JobObject jobObject : jobObjects) {
                try {
                    jobObject = gr.reattach(jobObject);
                    // Detection runs before the null-target check. With a null target it is
                    // skipped, and the object is passed over just below.
                    TransporterHost journalServiceTransporter = jobObject.getTargetVid() == null ? null : detectJournalServiceTransporter(jobObject.getTargetVid());
                    String journalServiceHost = journalServiceTransporter == null ? null :
                            journalServiceTransporter.getHost();
                    if (jobObject.getTargetVid() == null) {
                        continue;
                    }
                    SourceItem replicaVm = (SourceItem) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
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
                    try (VmwareService replicaVmwareService = new VmwareService(replicaHostInfo)) {
                        String thumbprint = replicaVmwareService.getThumbprint();

                        DeleteJournalRequest request =
                                new DeleteJournalRequest(targetHostInfo.getHost(),
                                        targetHostInfo.getPort(),
                                        targetHostInfo.getUsername(),
                                        targetHostInfo.getPassword(),
                                        thumbprint,
                                        vmMorId);
                        request.setId(requestId);
                        DeleteJournalResponse response = null;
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
                        // A null response from a reachable service matches neither branch, so
                        // nothing further is done for that object.
                        if (journalServiceHost == null || (response != null && !response.isSuccessful())) {
                            com.vmware.vim25.mo.VirtualMachine replicaVmwareVm = Vm.newObject(vmMorId, replicaVmwareService);
                            List<String> journalDiskPaths = new ArrayList<>();
                            VirtualDevice[] devices = replicaVmwareVm.getConfig().getHardware().getDevice();
                            VirtualDisk vDisk;
                            VirtualDiskFlatVer2BackingInfo backingInfo;
                            for (VirtualDevice device : devices) {
                                if (device instanceof VirtualDisk) {
                                    vDisk = (VirtualDisk) device;
                                    // Every disk backing is cast to the flat version 2 type.
                                    // isJournalDisk decides by file name, and only the base name
                                    // is kept for the checks below.
                                    backingInfo = (VirtualDiskFlatVer2BackingInfo) vDisk.getBacking();
                                    if (RealtimeReplicationUtils.isJournalDisk(backingInfo.getFileName())) {
                                        journalDiskPaths.add(FilenameUtils.getName(backingInfo.getFileName()));
                                    }
                                }
                            }
                            // Four or more journal disks already present: the object is skipped.
                            // Example: with journal.vmdk and block.vmdk present, frame.vmdk and
                            // index.vmdk are attached.
                            if (!journalDiskPaths.isEmpty() && journalDiskPaths.size() >= 4) {
                                continue;
                            }
                            List<String> journalDiskPathsToAttach = new ArrayList<>();
                            // Folder of the .vmx, such as "[ds1] rep1/", which is prefixed to each
                            // missing journal file name.
                            String vmPath = FilenameUtils.getPath((String) replicaVmwareVm.getCurrentProperty("config.files.vmPathName"));
                            if (!journalDiskPaths.contains("journal.vmdk")) { journalDiskPathsToAttach.add(vmPath + "journal.vmdk"); }
                            if (!journalDiskPaths.contains("block.vmdk")) { journalDiskPathsToAttach.add(vmPath + "block.vmdk"); }
                            if (!journalDiskPaths.contains("frame.vmdk")) { journalDiskPathsToAttach.add(vmPath + "frame.vmdk"); }
                            if (!journalDiskPaths.contains("index.vmdk")) { journalDiskPathsToAttach.add(vmPath + "index.vmdk");}
                            RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                            AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest().setVmwareHypervisorHostInfo(replicaHostInfo)
                                    .setVmMorId(vmMorId).setDisksPath(journalDiskPathsToAttach);
                            realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
                            alerter.l7info("vmware.real.time.replication.attach.journal.disks", vmMorId, journalDiskPathsToAttach);
                        }
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Pages through the replica's journal recovery points on the given journal service, filtered
     * by time window, start index, count and sort order. The result carries the DTOs, the total
     * count, the window actually sent and the replica vid. A replica vid that does not resolve
     * throws JobServiceException before any lock is taken.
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
        if (replicaVm == null) {
            throw new JobServiceException(Lang.get("service.realtime.replication.replica.vm.is.null"));
        }

        // The query runs under an exclusive lock on the replica with the job-run reason. If the
        // lock cannot be taken, a JobServiceException with the lock's message is thrown.
        ReplicaExclusiveLock lock = ReplicaExclusiveLock.createLock(lockService, replicaVm,
                LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, LockOwner.create(
                        Lang.get("service.realtime.replication.replica.exclusive.service.lock"))
        );
        try { lock.lock(); } catch (LockException e) {
            throw new JobServiceException(e.getMessage());
        }
        try {
            GetJournalRecoveryPointsRequest request = new GetJournalRecoveryPointsRequest();

            // The replica's own discovery item supplies the credentials and thumbprint, even
            // though the variables are named source.
            VmwareDiscoveryItem sourceDi = replicaVm.getDiscoveryItem();
            VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
            String thumbprint;
            String vmMorId = replicaVm.getMorId();
            try (VmwareService vmService = new VmwareService(sourceHostInfo)) {
                thumbprint = vmService.getThumbprint();
            }

            // A zero start or end time is sent as null, and the result reports the null too.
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
            // The session id is taken from the first job object that targets this replica and has
            // one. If none has one, null is sent.
            request.setSessionId(gr.getMultipleByAttribute(JobObject.class, null, "targetVid", replicaVid).stream()
                    .map(JobObject::getRealtimeSessionId).filter(id -> id != null).findFirst().orElse(null));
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
     * Downloads I/O filter daemon logs from every ESXi host in the cluster of each known I/O
     * filter, using each host's daemon transporter key and fingerprint. A host whose download
     * fails still appears with a null file. A stop, or an exception, deletes the files collected
     * so far; an exception also makes the method return null.
     */
    public CollectLogResponse collectSourceIOFilterLogs(final ProgressListener progressListener) {
        boolean doCleanup = false;
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);
            collectedLogHolder = new ArrayList();
            for (IoFilter ioFilter : ioFilters) {
                final Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);
                    for (EsxHost esxHost : esxHostList) {
                        PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(esxHost));
                        collectedLogHolder.add(
                                        collect(tempFolder, esxHost.getHostname(), true, progressListener, response.getPreSharedKey(), response.getFingerprint())
                                );
                        // A stop marks the collected files for deletion in finally and leaves the
                        // host loop of the current filter.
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

    /**
     * Downloads journal service logs from every transporter flagged as journal-service capable,
     * and skips inaccessible ones with a warning that names the tenant. A stop deletes what was
     * collected so far. An exception deletes it too and returns null. A host whose download fails
     * still appears with a null file.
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
                if (th.getState().isInaccessible()) {
                    alerter.l7warn("services.support.bundle.inaccessible.transporter.logs",
                            new Object[]{tid, th.getName()});
                    continue;
                }

                collectedLogHolder.add(collect(tempFolder, th.getHost(), false, listener, th.getRuntimeInfo().getKeyInBytes(), th.getRuntimeInfo().getFingerprintInBytes()));

                if (listener != null && listener.isStopped()) {
                    doCleanup = true;
                    break;
                }
            }

            return new CollectLogResponse(collectedLogHolder);

        } catch (Exception t) {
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

    /**
     * Keeps only the transporters whose runtime info reports journal service support, in their
     * original order.
     */
    private List<TransporterHost> collectTransporterHasJournalService(final List<TransporterHost> transporters) {
        List<TransporterHost> result = new ArrayList<>();
        for (TransporterHost transporterHost : transporters) {
            if (transporterHost.getRuntimeInfo().isJournalServiceSupport()) {
                result.add(transporterHost);
            }
        }
        return result;
    }

    /**
     * Never throws. A failed download is logged and recorded as a holder with a null file, so the
     * result keeps one entry for each host attempted.
     */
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

    /**
     * Fetches one log file, over the daemon port when isSource is true and the journal service
     * port otherwise, and passes the fingerprint only to the journal service. The base64 payload
     * is decoded and written into tempFolder as host_counter_name. A stopped listener, a missing
     * name or payload, an unsafe name, or a write error returns null.
     */
    private File callGetLog(File tempFolder, String host, boolean isSource, ProgressListener listener, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        getLogRequest.setId(UUID.randomUUID().toString());
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(host, isSource ? 33088 : 33089, null, null, preSharedKey, isSource ? null : fingerprint);

        try {
            // The listener is checked before the request, so no download starts once a stop has
            // been requested.
            if (listener != null && listener.isStopped()) {
                alerter.warn("Stop listener is called. So don't wait the result from API");
                return null;
            }
            GetLogResponse result = realtimeReplicationService.sendRequest(getLogRequest);
            if (result.getFileName() != null && result.getData() != null) {

                File fileName = new File(tempFolder, host + "_" + FILE_COUNTER.incrementAndGet() + "_" + result.getFileName());
                // Rejects names that would land outside the temp folder once resolved, such as a
                // remote file name "../../x".
                if (!isInsideFolder(tempFolder, fileName)) {
                    alerter.error("Invalid log file name of host: " + host);
                    return null;
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
                    byte[] data = Base64.decodeBase64(result.getData());
                    //Explicitly convert from string to bytes
                    fileOutputStream.write(data);
                } catch (IOException e) {
                    alerter.error(e);
                    // A partly written file is deleted, so no truncated log is kept.
                    FileUtils.deleteQuietly(fileName);
                    return null;
                }
                return fileName;
            }
            alerter.error("Result get Log is null of host: " + host);
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links, and uses Path.startsWith,
     * which matches whole name elements. Example: /tmp/a/x is inside /tmp/a, while /tmp/ab/x is
     * not.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

    /**
     * Stops one real-time replication object and leaves a reference point on its replica. Capture
     * is first stopped at the source, and a non-null state from that step is returned as is. Then,
     * unless the journal host, target vid or replica VM is missing (FINISH), it reads the extents,
     * drops reference snapshots that no extent names, and, when the newest extent has no refId,
     * trims old snapshots if needed, takes a new reference snapshot, saves it on the extent and
     * closes the journal.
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
            // FAILED or FINISH from the source side ends here. Null means capture has stopped and
            // the replica side continues.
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
                // A failed or empty extent listing returns FAILED before any snapshot is touched.
                if (!responseGetJournalExtents.isSuccessful()) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                    return STATE.FAILED;
                }

                List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.empty");
                    return STATE.FAILED;
                }

                removeRedundantSnapshots((VirtualMachine) targetVm, journalExtentList);

                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                // The newest extent is already tied to a snapshot, so nothing needs to be added.
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    return STATE.FINISH;
                }
            } catch (Exception e) {
                alerter.warn(e);
                return STATE.FAILED;
            }

            // Before the new reference snapshot, the oldest one and its journal extent go when the replica holds too many.
            checkAndRemoveOldestJournalExtentIfNeeded(jobObject, (VirtualMachine) targetVm, journalServiceTransporter);

            // The snapshot's name becomes the newest extent's refId, which ties that journal
            // position to the snapshot.
            String snapshotName = createSnapshotOnReplica(jobObject.getTargetVid(), plugin);
            latestJournalExtent.setRefId(snapshotName);

            saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVm, journalServiceHost, latestJournalExtent, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

            doCloseJournal(plugin, (VirtualMachine) targetVm, journalServiceTransporter);
            return STATE.FINISH;
        } finally {
            // Runs on every outcome, including exceptions: the job object's custom state and
            // session id are cleared and saved, and the replica's RPO is set to NO_DATA.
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
     * Deletes the replica's "Reference point" snapshots whose names no journal extent holds as its
     * refId. The snapshot tree is flattened by getAllSnapshots first. An empty refId set, which
     * includes a null extent list, removes every reference snapshot; other snapshots are never
     * touched. Example: extent refIds {Reference point A} with snapshots Reference point A and
     * Reference point B remove only B.
     */
    public void removeRedundantSnapshots(final VirtualMachine replicaVm, final List<JournalExtent> journalExtentList) throws Exception {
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
                Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
                getAllSnapshots(snapTree, snapshots);

                Set<String> refIdSet = new HashSet<>(); // if the snapshot contains on the refIdSet, Snapshot should not be removed.
                if (journalExtentList != null) {
                    for (JournalExtent journalExtent : journalExtentList) {
                        if (journalExtent.getRefId() != null) {
                            refIdSet.add(journalExtent.getRefId());
                        } else {
                            // Extents without a refId are only logged by id and protect no
                            // snapshot.
                            alerter.l7info("service.realtime.replication.removed.redundant.snapshot", journalExtent.getId());
                        }
                    }
                } else {
                    alerter.l7info("service.realtime.replication.remove.snapshot.information");
                }

                if (!snapshots.isEmpty()) {
                    ArrayList<VirtualMachineSnapshotTree> snapshotList = new ArrayList<>(snapshots.values());
                    for (VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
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
     * When the replica has 30 or more snapshots, so that two more would reach 32, it raises
     * EventRtr9, deletes the journal extent whose refId equals the first root snapshot's name, and
     * removes that snapshot. Example: 29 snapshots give 31 and nothing happens; 30 give 32 and the
     * pair is removed. The extent delete acts only when the names match, so the snapshot may go
     * even when no extent is deleted.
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
                if ((size + 2) >= 32) {
                    BasicEvent event = new EventRtr9(vm.getName());
                    alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);

                    // The first root snapshot in the tree is the one treated as the oldest.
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

    /**
     * Reads the VM's live configuration from VMware and encodes it, together with the
     * selected-disk string, through RealtimeReplicationUtils.
     */
    public String getEncodedVmConfig(VirtualMachine vm, String selectedDisks) throws Exception {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            return RealtimeReplicationUtils.encodeVmConfig(vmwareVm.getConfig(), selectedDisks);
        }
    }

    /**
     * Pings the I/O filter daemon at the given host on port 33088 with the supplied key and no
     * fingerprint. The response is returned unchecked.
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
     * Pings a journal service with only its fingerprint and no key. installNewJournalService reads
     * the reported version and the success flag from this response.
     */
    public PingResponse pingJournalService(String journalServiceHost, byte[] fingerprintInBytes) throws Exception {
        GetRealtimeReplicationServiceRequest getServiceRequestJournalService = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, null, null, fingerprintInBytes);
        PingRequest pingRequest = new PingRequest();

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        RealtimeReplicationService realtimeIOFilterService = plugin.getRealtimeReplicationService(getServiceRequestJournalService);

        return realtimeIOFilterService.sendRequest(pingRequest);
    }

    /**
     * For each target-kind transporter in a real-time replication job's mapping, queues a
     * background task that checks the transporter over SSH and installs the journal service when
     * the transporter does not report support. Other job types, and a failed read of the mapping,
     * end the method without queueing anything.
     */
    public void checkAndInstallJournalService(Long jobId) {
        List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = (List<TransporterMapping>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job job = gr.get(Job.class, jobId);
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

        boolean sleepOneTime = false;
        for (TransporterMapping transporterMap : transporterMappingList) {
            if (transporterMap.isTargetKind()) {
                TransporterHost th = transporterMap.getTransporterHost();
                if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                    sleepOneTime = true;
                }

                // The support flag is read again inside the task, so a transporter that became
                // capable before the task ran is left alone. Failures inside the task are logged.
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

        // At most one pause of 5 seconds, however many installs were queued, and only when at
        // least one transporter lacked support at queueing time.
        if (sleepOneTime) {
            // wait for workers started.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Installs the journal service on a transporter while holding an exclusive deploy lock, which
     * also powers the transporter on. On success it raises EventRtrn4, pings the service to record
     * its version and support flag, and sets up SCSI controllers. It then restarts a service that
     * existed but was stopped.
     */
    public void installNewJournalService(TransporterHost th, CheckJournalStatusResponse checkJournalStatusResponse) throws VmwareTransporterDeploymentServiceException {
        LockResult lock = null;
        boolean isJournalServiceInstalled = false;
        try {
            lock = lockExclusively(th, LOCK_OWNER_JOURNALSERVICE_DEPLOY, LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE);
            th = gr.reattach(th);	// reattach the obj after lock

            // The flag ends up true only when the service exists and either it is running or the
            // transporter records no journal service version. Example: exists, stopped, version
            // null gives true and leads to a restart below; exists, stopped, version set gives
            // false and no restart.
            isJournalServiceInstalled = checkJournalStatusResponse.isExist();
            if (isJournalServiceInstalled && th.getRuntimeInfo().getJournalServiceVersion() != null && !checkJournalStatusResponse.isRunning()) {
                isJournalServiceInstalled = false;
            }

            ProgressListener pl = createProgressListenerForInstallJournalService();
            UpgradeVmwareTransporterRequest upgradeRequest = new UpgradeVmwareTransporterRequest().setTransporterHost(th).setProgressListener(pl);
            // The install runs whatever the flag says. The flag only shapes the events and the
            // restart.
            UpgradeTransporterResponse response = vmwareTransporterDeploymentService.installJournalService(upgradeRequest);
            if (response.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                BasicEvent event = new EventRtrn4(th, isJournalServiceInstalled);
                alerterTransporter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, event);

                PingResponse pingResponse = pingJournalService(th.getHost(), th.getRuntimeInfo().getFingerprintInBytes());
                // The support flag becomes true on a successful ping and otherwise keeps its
                // previous value.
                th = transporterHostService.updateJournalServiceVersion(th, pingResponse.getVersion(), pingResponse.isSuccessful() ? true : (th.getRuntimeInfo().isJournalServiceSupport()));
                checkAndSetupJournalScsiControllers(th);

            }
            if (isJournalServiceInstalled && !checkJournalStatusResponse.isRunning()) {
                restartJournalService(th);
            }
        } catch (Throwable t) {
            // Any failure, including a lock failure, raises EventRtr28 and is rethrown wrapped in
            // VmwareTransporterDeploymentServiceException. The lock is released in finally.
            BasicEvent event = new EventRtr28(th, t, isJournalServiceInstalled);
            alerterTransporter.alarmError(EventConstants.SOURCE.TRANSPORTER, event);

            throw new VmwareTransporterDeploymentServiceException(t);

        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Queues the closure on the task executor under a localized task name, with a newly created
     * BasicAccountInfo.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Blocks until none of the job's target transporters still holds an exclusive lock with reason
     * DEPLOY_JOURNAL_SERVICE. It polls every 10 s for at most 15 minutes, which is 90 polls, or
     * until the request is stopped. The first check comes after the first sleep, and an interrupt
     * is only logged, so the loop keeps going.
     */
    public void waitForTransporterJournalServiceDeployments(final WaitForTransporterDeploymentsRequest request) {
        final long checkFrequency = 10000;
        final long waitTimeout = 15*60*1000;
        long slept = 0;
        List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job job = request.getJob();
                    JobOptions jobOptions = gr.reattach(job.getJobOptions());
                    return (T) gr.reattach(jobOptions.getTransporterMapping());
                }
            });
        } catch (Exception e) {
            alerter.error(e);
            return;
        }

        List<Long> transportersThatNeedToWait = new ArrayList<>();
        for (TransporterMapping transporterMapping : transporterMappingList) {
            if (transporterMapping.isTargetKind()) {
                TransporterHost th = transporterMapping.getTransporterHost();
                transportersThatNeedToWait.add(th.getId());
            }
        }

        while (!request.isStopped() && !transportersThatNeedToWait.isEmpty() && slept < waitTimeout) {
            try {
                Thread.sleep(checkFrequency);
            } catch (InterruptedException e) {
                alerter.error(e);
            }
            slept += checkFrequency;
            if (request.isStopped())
                break;
            // Only the transporters still locked for deployment are kept for the next round. A
            // transporter that the lookup no longer returns drops out.
            List<TransporterHost> transporterHosts = gr.get(TransporterHost.class, transportersThatNeedToWait);
            transportersThatNeedToWait.clear();
            for (TransporterHost th : transporterHosts) {
                LockedStatus lockStatus = lockService.getLockedStatus(th);
                if (lockStatus.isExclusive() && lockStatus.getLockReasons() != null && lockStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE)) {
                    transportersThatNeedToWait.add(th.getId());
                }
            }
        }
    }

    /**
     * Returns the I/O filter daemon transporters whose ESXi host belongs to the given discovery
     * item, compared by id. A null discovery item gives an empty list, and any failure is wrapped
     * in TransporterHostServiceException.
     */
    public List<TransporterHost> getVmwareIoFilterDaemonTransporters(VmwareDiscoveryItem di) throws TransporterHostServiceException {
        List<TransporterHost> result = new ArrayList<>();
        try {
            Filter filter = Filter.create(FilterCriterion.create("vmwareIoFilterDaemonInfo", FilterCriterion.TYPE.NOT_NULL));
            List<TransporterHost> transporterHosts = gr.getList(TransporterHost.class, filter).getList();
            for (final TransporterHost ioFilterDaemonHost : transporterHosts) {
                VmwareDiscoveryItem diIoFilterDaemon = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        EsxHost esxHost = gr.reattach(ioFilterDaemonHost.getVmwareIoFilterDaemonInfo().getEsxHost());
                        return (T) gr.reattach(esxHost.getDiscoveryItem());
                    }
                });
                if (di != null && diIoFilterDaemon != null && di.getId().equals(diIoFilterDaemon.getId())) {
                    result.add(ioFilterDaemonHost);
                }
            }
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
        return result;
    }

    /**
     * Locks the I/O filter daemon transporter of the source VM's ESXi host and reserves load on it
     * for this object outside normal job scheduling. The response carries the transporter, the
     * allocated load, the request id and the lock container.
     */
    public SelectAndLockTransportersIoFilterResponse assignTransporterLoadNonJob(JobObject sourceObject) throws Exception {

        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        TransporterHost ioFilterDaemonTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(sourceVm.getHost());
        final LockOwner lockOwner = LockOwner.create(Lang.get("service.realtime.replication.transporter.iofilter.daemon.lock.job.run"));
        boolean discovery = false;
        final LockTransporterForProcessingRequest targetRequest = new LockTransporterForProcessingRequest(ioFilterDaemonTransporter, lockOwner, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, discovery, true, false);
        final LockContainer lockContainer = transporterService.lockTransporterForProcessing(targetRequest);
        // A refused lock is reported with the first blocking owner's name when one is known, and
        // with a generic reason otherwise.
        if (!lockContainer.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = lockContainer.getFirstBlockingLockInfo();
            String key;
            boolean hasNoBlockingOwner = (blockingLockInfo == null || blockingLockInfo.getLockOwner() == null);
            if (hasNoBlockingOwner) {
                key = "services.jobrunner.jo.action.lock.reason1";
            } else {
                key = "services.jobrunner.jo.action.lock.reason2";
            }
            final I18nKey reason = Lang.toKey(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName());
            alerter.error(reason.toEnglishString());
            throw new TransporterSelectionException(reason);
        }
        try {
            ioFilterDaemonTransporter = gr.reattach(ioFilterDaemonTransporter);
            Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();

            // The load is the source VM's virtual disk count, counted as GENERIC_TASK units.
            // Example: three disks request three units on the daemon transporter.
            int diskCount = 0;
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, sourceVm)) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(sourceVm.getMorId(), si);
                for (VirtualDevice replicaDevice : vmwareVm.getConfig().getHardware().getDevice()) {
                    if (replicaDevice instanceof VirtualDisk)
                        diskCount++;
                }
            }

            mapLoad.put(ioFilterDaemonTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
            // This stop listener never reports stopped, so the load request ends only with its own
            // result or timeout.
            StopListener transportLoadStopListener = new DefaultStopListener() {
                @Override
                public boolean isStopped() {
                    return false;
                }
            };
            Job job = gr.reattach(sourceObject.getJob());
            final AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad,
                    TRANSPORTER_LOAD_TIMEOUT, transportLoadStopListener,
                    new RequestDescription(Lang.get("service.realtime.replication.transporter.iofilter.daemon.load.title", job.getName(), sourceObject.getName()), sourceObject.getId()), false);

            final AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

            // Only SATISFIED goes on. TIMED_OUT throws the "load full" message, and any other
            // result throws with that result named.
            if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
                I18nKey message = Lang.toKey("service.realtime.replication.transporter.iofilter.daemon.load.full");
                throw new TransporterSelectionException(message);
            } else if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                I18nKey message = Lang.toKey("service.realtime.replication.transporter.iofilter.daemon.load.not.satisfied", loadResponse.getResult());
                throw new TransporterSelectionException(message);
            }

            alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.result", job.getName(), PluginDtoHelperService.toPluginType(ioFilterDaemonTransporter).toString());

            return SelectAndLockTransportersIoFilterResponse.success(ioFilterDaemonTransporter, null, loadResponse.getAllocatedLoad(), loadResponse.getRequestId(), lockContainer);
        } catch (Throwable t) {
            lockService.unlock(lockContainer);
            throw t;
        }
    }

    /**
     * Takes an exclusive lock on the transporter, asserts that it was granted, and powers the
     * transporter on. If any step fails, the lock result, which may be null, is released and the
     * error rethrown, so the caller only ever receives a granted lock.
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, TransporterServiceException {
        LockResult lockResult = null;
        try {
            lockResult = lockService.lock(LockRequest.exclusive(th, owner, true, lockReason));
            LockUtils.assertLocked(lockResult);

            manageTransporterPowerOperation.powerOn(th);

            return lockResult;
        } catch (Throwable t) {
            lockService.unlock(lockResult);
            throw t;
        }
    }

    /**
     * Forwards each progress report to setProgress with a null event. setProgress acts only on a
     * non-null event, so these reports change nothing; errors would be logged.
     */
    private ProgressListener createProgressListenerForInstallJournalService() {
        return ProgressListener.create(progress -> {
            try {
                setProgress(null, progress);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    private void setProgress(Event event, int progress) throws EventServiceException {
        if (event != null) {
            eventService.updateProgressAndDescription(event, progress, null);
        }
    }

    /**
     * Flattens a snapshot tree into the map, keyed by creation time in milliseconds. A node whose
     * time is already a key is skipped together with its children, so of two snapshots created in
     * the same millisecond only the first one seen is kept.
     */
    private void getAllSnapshots(VirtualMachineSnapshotTree[] snapTree, Map<Long, VirtualMachineSnapshotTree> snapshots) {
        for (VirtualMachineSnapshotTree node : snapTree) {
            long timeInMillis = node.getCreateTime().toGregorianCalendar().getTimeInMillis();
            if (!snapshots.containsKey(timeInMillis)) {
                snapshots.put(timeInMillis, node);
                VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                if (childTree != null) {
                    getAllSnapshots(childTree, snapshots);
                }
            }
        }
    }

    /**
     * Stops data capture for the job object's session at the source. It returns FINISH when the
     * daemon host is empty or no session id is recorded, FAILED when every attempt fails, and null
     * when capture stopped. All three requests carry a security token made from the journal
     * transporter's key and the stop command.
     */
    private RunRealtimeReplicationItem.STATE stopDataCaptureOnVm(RunJobObjectActionRequest request, VmwarePlugin plugin, final String journalServiceHost, final byte[] thKey, final byte[] fingerprint) throws Exception {
        final JobObjectRunContext context = request.getContext();
        final JobObject jobObject = gr.reattach((JobObject) context.getSourceObject());
        final VirtualMachine virtualMachine = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        String sourceHost = getIoFilterHost(virtualMachine);
        if (StringUtils.isEmpty(sourceHost)) {
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.io.filter.host.empty");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }
        String sessionId = jobObject.getRealtimeSessionId();
        if (sessionId == null) {
            //skip already stopped data capture
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.session.null");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }
        // Detector shared by the normal and the forced attempt. It refreshes the source VM when
        // the plugin needs the daemon's current host.
        RealtimeReplicationService.HostDetector hostDetector = getHostDetector(request, jobObject, virtualMachine);

        //get pre shared key
        PreSharedKeyAndFingerprintResponse keyResponse = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(virtualMachine.getHost()));
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);

        alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.io.filter", sourceHost);
        StopDataCaptureRequest stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
        StopDataCaptureResponse stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
        // Escalation: an ordinary stop to the daemon, then a forced stop through a newly built
        // daemon client, then an ordinary stop sent to the journal service on 33089 with the
        // journal key. Only when all three fail is FAILED returned.
        if (!stopDataCaptureResponse.isSuccessful()) {
            // forceShutdown
            stopRequest = new StopDataCaptureRequest(sessionId, true, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
            GetRealtimeReplicationServiceRequest getServiceRequestSpecial = new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);
            realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequestSpecial);
            stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
            if (!stopDataCaptureResponse.isSuccessful()) {

                //try connect to journal service
                getServiceRequestSpecial = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, jobObject.getTargetVid(), thKey, fingerprint);
                realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequestSpecial);
                alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.journal.service", journalServiceHost);
                stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
                stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
                if (!stopDataCaptureResponse.isSuccessful()) {
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }

            }
        }

        return null;
    }

    /**
     * Detector for the stop path. It refreshes the source VM using the job's progress listener and
     * returns fresh daemon host info, or null after logging. Calls are serialized on this service
     * instance through synchronized(this), so concurrent detectors run their refreshes one at a
     * time.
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
     * Checks over SSH whether the journal service unit exists and runs on the transporter. It uses
     * the deployment's credentials, its SSH port or 2221 when none is stored, and one retry. A
     * transporter without a deployment VM, or whose VM has a proxy transporter, reports (false,
     * false), and so does any error. The connection is closed in finally.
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

            final ExecuteResponse journalService = ssh.execCmd(builder.reset()
                    .build("systemctl status nkv-journalsvc"));

            // Exit code 0 from the status command: the service exists and is running.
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
     * Restarts the journal service over SSH with the same connection rules as
     * isJournalServiceInstalled. It returns true only when the restart command succeeds, and false
     * for a missing VM, a proxied VM, a failed command or any error.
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
     * Looks up the I/O filter daemon transporter registered for the ESXi host and returns its key
     * and fingerprint. Both are null when no such transporter or runtime info exists. That key is
     * what the daemon connections in this class use.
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
     * When the job object holds a session id, asks the journal service through
     * sendRequestToCleanup to stop that recovery session. On success the session id is cleared and
     * saved, and the journal of the VM resolved from the job object's source vid is closed. An
     * unsuccessful stop changes nothing.
     */
    public void handleStopRecover(final JobObject jobObject, final TransporterHost journalServiceTransporter) throws Exception {
        final String realtimeRecoverSessionId = jobObject.getRealtimeSessionId();

        if (realtimeRecoverSessionId != null && !realtimeRecoverSessionId.isEmpty()) {
            // Stop real-time recover session to clean up resources.
            final StopRecoveryRequest requestStopRecover = new StopRecoveryRequest()
                    .setRecoverySessionId(realtimeRecoverSessionId);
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

            if (stopRecoveryResponse.isSuccessful()) {
                jobObject.setRealtimeSessionId(null);
                gr.save(jobObject);
                alerter.l7info("service.realtime.replication.stop.recovery.success",
                        new Object[]{realtimeRecoverSessionId});

                final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                final VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                final SourceItem replicaVm = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                doCloseJournal(plugin, (VirtualMachine) replicaVm, journalServiceTransporter);
            }
        }
    }

    /**
     * Removes the replica's snapshots whose names start with "Recovery point", then the replica's
     * savepoints whose UUIDs start with the same text. The savepoints go through the savepoint
     * service with the real-time replication clean-up action.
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
        try (final VmwareService service = new VmwareService(hostInfo)) {
            final com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
            final VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
            // No snapshot tree, or an empty one, leaves nothing to remove, and the method goes on
            // to the savepoints.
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
                        if (snapshotTreeItem.getName().startsWith("Recovery point")) {
                            alerter.l7info("service.realtime.replication.remove.snapshot.service",
                                    new Object[]{snapshotTreeItem.getName()});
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
        for (Savepoint savepoint : savepoints) {
            if (savepoint.getUuid().startsWith("Recovery point")) {
                spToRemove.add(savepoint.getUuid());
            }
        }

        // The removal request is sent whenever there is a target vid, even with an empty UUID list
        // when no savepoint matched.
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
     * Pings the I/O filter daemon for the source VM and returns the VM only when the ping succeeds
     * with a version listed in VERSION_IO_FILTER_DAEMON_INSTALLER. Certificate errors raise
     * EventRtr29, an authentication failure EventRtr30, any other ping failure EventRtr18, and an
     * unlisted version EventRtr24. Each of these cases returns null.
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
        final GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(
                ioFilterHost,
                33088,
                null,
                keyResponse.getPreSharedKey(),
                null
        );
        final RealtimeReplicationService realtimeIoFilterDaemonService = plugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);
        final PingResponse pingIoFilterDaemonResponse = realtimeIoFilterDaemonService.sendRequest(pingRequest);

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
                // The log names the first listed version as the expected one.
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

    /**
     * Discovers an I/O filter daemon transporter and reports the result. It reports progress 40,
     * refreshes the stored key from vCenter, pings the daemon, and on success updates the stored
     * version and fingerprint when they changed. Any exception ends as OTHER.
     */
    public DiscoverPhysicalTransporterResponse discoverVmwareIoFilterDaemon(final ProgressListener pl, final TransporterHost th, final boolean isIoFilterNotSupportSSL) {
        DiscoverPhysicalTransporterResponse response = new DiscoverPhysicalTransporterResponse();

        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.start", th.getHost(), th.getPort());
            pl.report(40);

            // Daemons flagged as not supporting SSL are reported OK without a ping.
            if(isIoFilterNotSupportSSL) {
                alerter.l7warn("vmware.real.time.replication.iofilter.version.old.that.not.support.ssl", th.getRuntimeInfo().getVersion());
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);
                return response;
            }

            byte[] preSharedKey = th.getRuntimeInfo() == null ? null : th.getRuntimeInfo().getKeyInBytes();
            // regenerate the pre-shared key in case it has changed and store it if it differs
            try {
                String masterPasswordIoFilter = vmwareIoFilterDaemonTransporterService.getMasterPasswordIoFilterFromVcenter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                String uuidIoFilter = vmwareIoFilterDaemonTransporterService.getUuidIoFilter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                byte[] preSharedKeyNew = EncryptionUtils.generatePresharedKey(uuidIoFilter, masterPasswordIoFilter);
                // The keys are compared as hex strings, and the stored key is replaced only when
                // the value differs. A failure here is logged, and the stored key is used for the
                // ping.
                if (!DeployUtils.encodeHex(preSharedKeyNew).equals(DeployUtils.encodeHex(preSharedKey))) {
                    alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.update.presharedKey", th.getHost());
                    transporterHostService.updateKey(th, DeployUtils.encodeHex(preSharedKeyNew));
                    preSharedKey = preSharedKeyNew;
                }
            } catch (Exception ex) {
                // NOTE: We catch any exception here and expect that if there is an error we catch it later
                alerter.error(ex);
            }

            PingResponse pingIoFilterResponse = pingIoFilterDaemon(th.getHost(), preSharedKey);
            if (!pingIoFilterResponse.isSuccessful()) {
                Constants.ERROR apiError = pingIoFilterResponse.getError();
                // Ping errors map to discovery results: timeouts and no response to NO_RESPONSE,
                // refused or failed connections to CONNECTION_REFUSED, certificate errors to
                // IO_FILTER_CERTIFICATE_EXPIRED_CHANGED, authentication failure to
                // IO_FILTER_PRE_SHARED_KEY_CHANGED, and anything else to OTHER.
                switch (apiError) {
                    case CONNECTION_TIMEOUT:
                    case NO_RESPONSE: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.NO_RESPONSE);
                        break;
                    }
                    case CONNECTION_REFUSED:
                    case CONNECTION_ERROR: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.CONNECTION_REFUSED);
                        break;
                    }
                    case CERTIFICATE_EXPIRED:
                    case CERTIFICATE_CHANGED: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_CERTIFICATE_EXPIRED_CHANGED);
                        break;
                    }
                    case AUTHENTICATION_FAILED: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_PRE_SHARED_KEY_CHANGED);
                        break;
                    }
                    default: {
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
                    }
                }
            } else {
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);

                // if there is no version or the version is different than prev, update
                String versionIoFilter = getVersionIoFilter(th, pingIoFilterResponse);
                // if there is no fingerprint or the fingerprint is different than prev, update
                String fingerprint = getFingerprintIoFilter(th, pingIoFilterResponse);

                // if version is found and different from previous
                boolean versionMismatch = isVersionMismatch(th, versionIoFilter);
                // if fingerprint found and different from previous
                boolean fingerprintMismatch = isFingerprintMismatch(th, fingerprint);

                // The stored record is written only when the version or fingerprint changed, with
                // the certificate's validity dates taken from the ping.
                if (versionMismatch || fingerprintMismatch) {
                    updateTransporterHost(th, versionIoFilter, fingerprint, pingIoFilterResponse);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
            response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
        }
        return response;
    }

    /**
     * Drops everything from the first '-' and compares the rest with 11.1.0, part by part. It
     * returns true when the version is 11.1.0 or higher and false when it is lower. Example:
     * "11.0.5-120" gives false, while "11.1.0-3" and "12.0.0" give true.
     */
    public boolean isIoFilterVersionLessThanConstantVersion(String fullVersion) {
        // Eliminate the build suffix after '-' from the string
        String extractedVersion = fullVersion.split("-")[0];

        // Compare the extracted version with the constant version
        return compareExtractedVersionWithConstant(extractedVersion);
    }

    /**
     * Needs at least three dot-separated numeric parts. Fewer parts throw
     * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException. Parts beyond the
     * third are ignored.
     */
    private static boolean compareExtractedVersionWithConstant(String extractedVersion) {
        // Split the extracted version and the constant version by the dot ('.')
        String[] extractedParts = extractedVersion.split("\\.");
        String[] constantParts = "11.1.0".split("\\.");

        // Compare each part of the version
        for (int i = 0; i < constantParts.length; i++) {
            int extractedPart = Integer.parseInt(extractedParts[i]);
            int constantPart = Integer.parseInt(constantParts[i]);

            if(extractedPart < constantPart) {
                return false;
            } else if(extractedPart > constantPart) {
                return true;
            }

        }

        // If all parts are equal, the version is not less than the constant
        return true;
    }

    /**
     * Returns the ping's full version when it is present and differs from the stored one, or when
     * nothing is stored. Otherwise it returns the stored version. Example: stored 11.0.1 and ping
     * 11.1.0-7 give 11.1.0-7; a ping without a full version keeps 11.0.1.
     */
    private String getVersionIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String version = th.getRuntimeInfo().getVersion();
        // if there is no version in the th and there is a version in the response, update
        // if there is a version and it is not the same as the response version, update
        if (version != null && pingIoFilterResponse.getFullVersion() != null && !Objects.equals(version, pingIoFilterResponse.getFullVersion()) || version == null && pingIoFilterResponse.getFullVersion() != null) {
            return pingIoFilterResponse.getFullVersion();
        }
        return version;
    }

    /**
     * Returns the ping's fingerprint whenever it differs from a stored one, or when none is stored
     * and the ping has one. A stored fingerprint and a null ping fingerprint therefore give null,
     * which isFingerprintMismatch treats as no change.
     */
    private String getFingerprintIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String fingerprint = th.getRuntimeInfo().getFingerprint();
        // if there is a fingerprint and it is not the same as the response fingerprint, update
        // or if there is no fingerprint in the th and get one from response, update
        if (fingerprint != null && !fingerprint.equals(pingIoFilterResponse.getFingerprint()) || fingerprint == null && pingIoFilterResponse.getFingerprint() != null) {
            return pingIoFilterResponse.getFingerprint();
        }
        return fingerprint;
    }

    /**
     * A null candidate never counts as a mismatch, so a missing version never clears the stored
     * one.
     */
    private boolean isVersionMismatch(TransporterHost th, String versionIoFilter) {
        return versionIoFilter != null && !versionIoFilter.equals(th.getRuntimeInfo().getVersion());
    }

    private boolean isFingerprintMismatch(TransporterHost th, String fingerprint) {
        return fingerprint != null && !fingerprint.equals(th.getRuntimeInfo().getFingerprint());
    }

    /**
     * Writes the version, the fingerprint and the certificate's validity dates from the ping, and
     * passes the stored UUID and BIOS UUID back unchanged.
     */
    private TransporterHost updateTransporterHost(TransporterHost th, String versionIoFilter, String fingerprint, PingResponse pingIoFilterResponse) throws TransporterHostServiceException {
        // update the th
        return transporterHostService.update(th,
                th.getRuntimeInfo().getUuid(),
                th.getRuntimeInfo().getBiosUuid(),
                versionIoFilter, fingerprint,
                new DateTime(pingIoFilterResponse.getCertificate().getNotBefore()),
                new DateTime(pingIoFilterResponse.getCertificate().getNotAfter()),
                null,
                false,
                null, null);
    }

    /**
     * Delegates the choice of daemon transporter vid for a source to the daemon transporter
     * service.
     */
    public String getIoFilterDaemonTransporterVid(final String ioFilterDaemonTransporterVid, final String sourceVid) {
        return vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporterVid(ioFilterDaemonTransporterVid, sourceVid);
    }

    /**
     * For each job object, first attaches its recorded journal disks to the replica, then cleans
     * up the test failover. Each step logs its own errors, so a failure on one object does not
     * stop the others.
     */
    public void attachJournalFilesAndCleanupRtrFailover(final Map<JobObject, List<String>> rtrJobObjectMap) {
        for (JobObject replicationSourceObject : rtrJobObjectMap.keySet()) {
            attachJournalFiles(rtrJobObjectMap, replicationSourceObject);
            cleanupRtrFailover(replicationSourceObject);
        }
    }

    /**
     * Attaches the recorded journal disk paths to the replica through a client requested without
     * endpoint details. A replica that does not resolve returns quietly, an empty list attaches
     * nothing, and errors are logged.
     */
    private void attachJournalFiles(final Map<JobObject, List<String>> rtrJobObjectMap, final JobObject replicationSourceObject) {
        List<String> journalDiskPaths = rtrJobObjectMap.get(replicationSourceObject);

        try {
            String targetVid = replicationSourceObject.getTargetVid();
            VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);
            if (targetVm == null) {
                return;
            }
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(targetVm);
            VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);

            // add journal disks to the replica
            String vmMorId = targetVm.getMorId();
            if (!journalDiskPaths.isEmpty()) {
                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                        .setVmwareHypervisorHostInfo(replicaHostInfo)
                        .setVmMorId(vmMorId)
                        .setDisksPath(journalDiskPaths);
                realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);

                alerter.l7info("vmware.real.time.replication.attach.journal.disks", vmMorId, journalDiskPaths);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Ends a test failover for one replication object. It cleans up on the source's I/O filter
     * daemon and, for real-time replication jobs, clears the newest extent's refId by saving it as
     * an empty string. It stops with a warning when no journal transporter or session id is found;
     * errors are logged.
     */
    private void cleanupRtrFailover(JobObject replicationSourceObject) {
        replicationSourceObject = gr.reattach(replicationSourceObject);
        try {
            TransporterHost journalServiceTransporter = detectJournalServiceTransporter(replicationSourceObject.getTargetVid());
            if (journalServiceTransporter == null) {
                alerter.l7warn("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text", replicationSourceObject.getTargetName());
                return;
            }

            String sessionId = replicationSourceObject.getRealtimeSessionId();
            if (sessionId == null) {
                alerter.l7warn("vmware.real.time.replication.prepare.test.failover.session.id.null", replicationSourceObject.getSourceVid());
                return;
            }
            String sourceVid = replicationSourceObject.getSourceVid();
            VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);

            // Clean up test failover
            CleanupTestFailoverResponse cleanupResponse = cleanupTestFailover(sourceVm, sessionId, journalServiceTransporter);
            if (cleanupResponse.isSuccessful()) {
                JournalExtent latestJournalExtent = null;
                try {
                    Job item = gr.reattach(replicationSourceObject.getJob());
                    if (item.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                        // get Journal Extent
                        String targetVid = replicationSourceObject.getTargetVid();
                        VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);
                        GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents(targetVm, journalServiceTransporter);
                        if (responseGetJournalExtents.isSuccessful()) {
                            List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                            // An empty or failed extent listing is only logged, and the refId
                            // reset is skipped.
                            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                                alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.empty");
                            } else {
                                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                            }
                        } else {
                            alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                        }
                        // Clear last Journal Extent's RefId
                        if (latestJournalExtent != null && latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                            // Reset the last journal extent's reference pointer
                            latestJournalExtent.setRefId("");
                            // Set Reference Point to Journal Extent.
                            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
                            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

                            saveReferencePointToJournalExtent(plugin, targetVm, journalServiceTransporter.getHost(), latestJournalExtent, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
                        }
                    }
                } catch (Exception e) {
                    alerter.warn(e);
                }

            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * For each VM vid whose job is running right now, clears the test-mode flag on the last
     * RUNNING execution step for that VM. A failure on one entry is logged and the loop continues.
     */
    public void updatedRtrJob(final Map<String, Job> rtrJobUpdatedMap) {
        for (String vmVid : rtrJobUpdatedMap.keySet()) {
            try {
                Job job = rtrJobUpdatedMap.get(vmVid);
                boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(job, CollectionUtils.arl(vmVid));
                if(isRealtimeReplicationRunning) {
                    JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(CollectionUtils.arl(vmVid), job, CollectionUtils.arl(JobExecutionStep.STATE.RUNNING));
                    alerter.l7info("vmware.real.time.replication.failover.global.updated.rtr.job.false");
                    jobExecutionStep.setIsTestModeRunning(false);
                    gr.save(jobExecutionStep);
                }
            } catch (Throwable e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Records who stopped the execution: the stop info's user when present, otherwise the
     * currently logged-in user, otherwise null.
     */
    public void updateStoppedByUserIdInJobExecution(final RunJobActionRequest request) {
        JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
        Long stoppedByUserId = null;
        if (request.getContext().getStoppedByInfo() != null) {
            stoppedByUserId = request.getContext().getStoppedByInfo().getUserId();
        } else {
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            if (ui != null) {
                stoppedByUserId = ui.getId();
            }
        }

        jobExecution.setStoppedByUserId(stoppedByUserId);
        gr.save(jobExecution);
    }

    /**
     * Probes the account by running an empty closure as that account. If that throws, the account
     * is logged as deleted and the current account is returned instead.
     */
    public BasicAccountInfo getAccountSystemIfUserNotExist(BasicAccountInfo accountInfo) {
        try {
            runAsService.runAs(() -> {
            }, accountInfo);
            return accountInfo;
        } catch (Exception e) {
            alerter.l7warn("vmware.real.time.replication.account.is.deleted", accountInfo.getUserId());
            return BasicAccountInfo.createCurrent();
        }
    }

    /**
     * Result of the SSH check. exist means the service unit is present on the transporter, and
     * running means its status command succeeded; (true, false) is the stopped case.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class CheckJournalStatusResponse {
        private final boolean exist;
        private final boolean running;
    }

    /**
     * Key and fingerprint of an I/O filter daemon transporter, either of which may be null. The
     * Lombok constructor stores the arrays as given.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class PreSharedKeyAndFingerprintResponse {
        private final byte[] preSharedKey;
        private final byte[] fingerprint;
    }

    /**
     * Runs a synchronous, user-initiated discovery of the transporter that upgrades it if outdated
     * and skips it when its lock cannot be taken.
     */
    public void refreshTransporterToUpdatePreSharedKey(final TransporterHost tran) throws TransporterServiceException {
        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(tran).
                setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
        discoverRequest.setAsync(false).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
        transporterService.discover(discoverRequest);
    }

    /**
     * Clones the master tenant's ESXi host, keeping the master vid, and saves the clone into the
     * tenant through updateEsxHost. Runs as the master system account.
     */
    public void createHostWhenMissing(final String hostMasterVid, final String tenantUuid) throws Exception {
        new RunAsClosure() {
            public <T> T execute() throws Exception {
                Long hostId = InventoryTypeService.getIdFromVid(hostMasterVid);
                EsxHost esxHostMaster = gr.get(EsxHost.class, hostId);
                EsxHost esxHost = esxHostMaster.cloneInstance(hostMasterVid);
                updateEsxHost(esxHost, tenantUuid);
                return null;
            }
        }.runAsMasterSystem();
    }

    /**
     * Saves a tenant copy of an ESXi host whose masterTenantVid names the master host. Every link
     * is resolved to the tenant object that has the same masterTenantVid. An existing copy only
     * gets its fields, datastores and networks refreshed. A new copy is also linked to its
     * vCenter, datacenter (created when missing), cluster and folder.
     */
    private EsxHost updateEsxHost(final EsxHost esxHost, String tenantUuid) throws Exception {
        String masterTenantVid = esxHost.getMasterTenantVid();

        // The master host's datastores and networks are initialized inside the read, so their vids
        // can be taken afterwards.
        EsxHost esxHostMaster = (EsxHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() {
                EsxHost esxHostMaster = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                gr.initialize(esxHostMaster.getDatastores());
                gr.initialize(esxHostMaster.getNetworks());
                return (T) gr.reattach(esxHostMaster);
            }
        });

        List datastoreMasterVids = esxHostMaster.getDatastores() != null ? esxHostMaster.getDatastores().stream().map(InventoryTypeService::toVid).collect(Collectors.toList()) : null;
        List networkMasterVids = esxHostMaster.getNetworks() != null ? esxHostMaster.getNetworks().stream().map(InventoryTypeService::toVid).collect(Collectors.toList()) : null;
        ArrayList<FilterCriterion> criteria = new ArrayList<>();
        // A single IN criterion on masterTenantVid is reused. Its values are reset before each
        // query, first to the datastore vids and then to the network vids.
        FilterCriterion typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);
        // A copy that is already saved only has its fields refreshed from the master and its
        // datastores and networks relinked, running as the tenant system.
        if(esxHost.getId() != null) {
            return (EsxHost) new RunAsClosure() {
                public <T> T execute() throws Exception {
                    esxHost.updateItem(esxHostMaster);
                    if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)){
                        criteria.get(0).setValues(datastoreMasterVids);
                        ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                        esxHost.setDatastores(list.getList());
                    }
                    if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)){
                        criteria.get(0).setValues(networkMasterVids);
                        ListResult list = gr.getList(Network.class, Filter.create(criteria));
                        esxHost.setNetworks(list.getList());
                    }
                    return (T) gr.save(esxHost);
                }
            }.runAsSystem(tenantUuid);
        }

        // The master parents' vids are read here and matched inside the tenant closure by
        // masterTenantVid.
        final String clusterVidMaster = esxHostMaster.getCluster() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getCluster())) : null;
        final String folderVidMaster = esxHostMaster.getFolder() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getFolder())) : null;
        final String dataCenterVidMaster = esxHostMaster.getDatacenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getDatacenter())) : null;
        final String vcVidMaster = esxHostMaster.getVirtualCenter() != null ? InventoryTypeService.toVid(gr.reattach(esxHostMaster.getVirtualCenter())) : null;
        return (EsxHost) new RunAsClosure() {
            public <T> T execute() throws Exception {
                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    esxHost.setVirtualCenter(vc);
                }
                if (dataCenterVidMaster != null) {
                    Datacenter datacenter = gr.getSingleByAttribute(Datacenter.class, null, "masterTenantVid", dataCenterVidMaster);
                    if (datacenter == null) {
                        // A datacenter missing from the tenant is cloned from the master and saved
                        // first.
                        datacenter = createDatacenterWhenMissing(dataCenterVidMaster, tenantUuid);
                    }
                    esxHost.setDatacenter(datacenter);
                }
                if (clusterVidMaster != null) {
                    Cluster cluster = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", clusterVidMaster);
                    esxHost.setCluster(cluster);
                    if (cluster == null) {
                        // Log the error and continue.
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, clusterVidMaster);
                    }
                } else {
                    // The esxHost might have been a part of a cluster in the master tenant, but it's not anymore. Make sure to set null into cluster
                    // value here, or nothing will get updated.
                    esxHost.setCluster(null);
                }
                if (folderVidMaster != null) {
                    Folder folder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    esxHost.setFolder(folder);
                    if (folder == null) {
                        // Log the error and continue.
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }
                if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)){
                    criteria.get(0).setValues(datastoreMasterVids);
                    ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                    esxHost.setDatastores(list.getList());
                }
                if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)){
                    criteria.get(0).setValues(networkMasterVids);
                    ListResult list = gr.getList(Network.class, Filter.create(criteria));
                    esxHost.setNetworks(list.getList());
                }

                return (T) gr.save(esxHost);
            }
        }.runAsSystem(tenantUuid);
    }

    //save datacenter object in local tenant from same datacenter vid in master tenant
    private Datacenter createDatacenterWhenMissing(final String datacenterMasterVid, final String tenantUuid) throws Exception {
        // Clones the master datacenter, keeping its vid, and saves the clone into the tenant
        // through updateDataCenter. Runs as the master system account.
        return new RunAsClosure() {
            public <T> T execute() throws Exception {
                Long datacenterId = InventoryTypeService.getIdFromVid(datacenterMasterVid);
                Datacenter datacenterMaster = gr.get(Datacenter.class, datacenterId);
                Datacenter datacenter = datacenterMaster.cloneInstance(datacenterMasterVid);
                Datacenter dcTenant = updateDataCenter(datacenter, tenantUuid);
                return (T) dcTenant;
            }
        }.runAsMasterSystem();
    }

    /**
     * Saves a tenant datacenter. An existing one is refreshed from the master through saveItem. A
     * new one is linked to the tenant discovery item, vCenter and folder that share the master's
     * vids, and a missing folder is logged but does not stop the save.
     */
    private Datacenter updateDataCenter(Datacenter item, String tenantUuid) throws Exception {
        String masterTenantVid = item.getMasterTenantVid();
        Datacenter dataCenterMaster = gr.get(Datacenter.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        if (item.getId() != null) {
            return this.saveItem(item, dataCenterMaster, tenantUuid);
        }
        final String discoverItemVidMaster = dataCenterMaster.getDiscoveryItem() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getDiscoveryItem())) : null;
        final String vcVidMaster = dataCenterMaster.getVirtualCenter() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getVirtualCenter())) : null;
        final String folderVidMaster = dataCenterMaster.getFolder() != null ? InventoryTypeService.toVid(gr.reattach(dataCenterMaster.getFolder())) : null;
        Datacenter datacenter = new RunAsClosure() {
            public <T> T execute() {
                if (discoverItemVidMaster != null) {
                    VmwareDiscoveryItem parentItem = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, "masterTenantVid", discoverItemVidMaster);
                    item.setDiscoveryItem(parentItem);
                }
                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    item.setVirtualCenter(vc);
                }
                if (folderVidMaster != null) {
                    Folder folder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    item.setFolder(folder);
                    if (folder == null) {
                        // Log the error and continue.
                        alerter.l7warn("services.mt.no.data.error", Datacenter.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }

                return (T) gr.save(item);
            }
        }.runAsSystem(tenantUuid);

        return datacenter;
    }

    /**
     * Refreshes the item from its master object and saves it, running as the tenant's system
     * account.
     */
    protected <T extends CanAssignToTenant> T saveItem(final T item, final Identifiable masterItem, String tenantUuid) throws Exception {
        return new RunAsClosure() {
            public <T> T execute() throws Exception {
                return (T) gr.save(item.updateItem(masterItem));
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Mirrors a master I/O filter daemon transporter into each tenant that uses the host's
     * cluster, but only in multitenancy mode and when running in the master tenant. For each
     * tenant it ensures a tenant host, daemon info and transporter linked by masterTenantVid, then
     * sets the version from the cluster filter. Afterwards it rebuilds the tenant's list of
     * assigned transporters. Errors are logged, and a failure stops the remaining tenants.
     */
    public void handleAddTransporterIoFilterInLocalTenant(final EsxHost esxHost, final TransporterHost transporterHost, final ClusterIoFilterInfo ioFilterInfo) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) return;
        if (!MultitenancyInfoService.isMasterTenant()) return;
        try {
            Cluster cluster = gr.reattach(esxHost.getCluster());
            List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedCluster(cluster);

            for (Tenant tenant : tenants) {
                final String tenantUuid = tenant.getUuid();
                final String masterTransporterHostVid = InventoryTypeService.toVid(transporterHost);
                alerter.l7info("service.realtime.replication.setting.up.start.handle.tenant.transporter", tenantUuid, esxHost.getHostname(), cluster.getName(), masterTransporterHostVid);
                new RunAsClosure() {
                    public <T> T execute() throws Exception {
                        /* - Transporter masterTenantVid = replication transporter vid in master.
                           - VmwareIoFilterDaemonInfo:
                               + link to host in UI: from esxHost in master host vid, find same host in local/tenant uuid
                               + link to transporter in UI: from a local tenant transporter (just add)*/
                        TransporterHost finalTranLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterHostVid);

                        VmwareIoFilterDaemonInfo ioFilterDaemonInfoLocal = new VmwareIoFilterDaemonInfo();
                        EsxHost esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", InventoryTypeService.toVid(esxHost));
                        Cluster clusterLocal = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", InventoryTypeService.toVid(cluster));

                        if (esxHostLocal != null) {
                            // An existing daemon info for the tenant host is reused. Otherwise a
                            // new one is saved, pointing at the tenant host and cluster and
                            // carrying the master transporter vid.
                            VmwareIoFilterDaemonInfo vmwareIoFilterExitsLocal = gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHostLocal);

                            /*create a tenant VmwareIoFilterDaemonInfo daemon in tenant*/
                            if (vmwareIoFilterExitsLocal == null) {
                                ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                                ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                                ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                                ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);
                                alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());

                            } else {
                                alerter.l7info("service.realtime.replication.setting.up.nothing.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());
                                ioFilterDaemonInfoLocal = vmwareIoFilterExitsLocal;
                            }
                        } else {
                            String masterTenantVid = InventoryTypeService.toVid(esxHost);
                            // A host missing from the tenant is created from the master host
                            // first, then looked up again by the master vid.
                            createHostWhenMissing(masterTenantVid, tenantUuid);
                            esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", masterTenantVid);
                            ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                            ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                            ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                            ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);
                            alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilter.daemon", tenantUuid, esxHostLocal.getHostname());
                        }
                        // With no tenant transporter yet, one is added for the tenant host and
                        // linked to the master transporter vid and the daemon info. An existing
                        // one keeps its links and only gets the new version.
                        if (finalTranLocal == null) {
                            EditTransporterResponse response = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHostLocal, finalTranLocal);
                            finalTranLocal = response.getTransporterHost();
                            alerter.l7info("service.realtime.replication.setting.up.save.iofilter.transporter.tenant", tenantUuid, finalTranLocal.getHost());
                            finalTranLocal.setMasterTenantVid(masterTransporterHostVid);
                            finalTranLocal.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfoLocal);
                        }

                        /*update version in tenant after complete setup*/
                        finalTranLocal.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));
                        gr.save(finalTranLocal);
                        alerter.l7info("service.realtime.replication.setting.up.finished.handle.tenant.transporter", tenantUuid, finalTranLocal.getHost());
                        return null;
                    }
                }.runAsSystem(tenantUuid);

                //reset list transporter reference to tenant object
                List ids = new RunAsClosure() {
                    // Collects the master ids of the transporters assigned to the tenant, running
                    // as that tenant, and then stores the matching master transporters on the
                    // tenant record.
                    public <T> T execute() {
                        List<TransporterHost> all = gr.getAll(TransporterHost.class);
                        return (T) all.stream().filter(t -> MultiTenantUtils.isAssignedTransporter(t)).map(t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid())).collect(Collectors.toList());
                    }
                }.runAsSystem(tenant.getUuid());

                alerter.l7info("services.mt.assigned.transporter.save.reference.setup.rtr", tenant.getUuid(), ids);
                tenant.setTransporterHosts(gr.get(TransporterHost.class, ids));
                gr.save(tenant);
            }
        } catch (Exception e) {
             alerter.error(e);
        }
    }
}
