/*
 * Builds the plugin request for one replication run, reads the plugin's final state after the run,
 * and writes the result back into the inventory. The request is built from the job object, the
 * source (a VM or a backup object), the replica's target location and the two transporters. After
 * the run, the last plugin state supplies a replica MOR id. accountReplica takes that replica into
 * the inventory and stores its VID as the job object's target VID. accountSavepoints then reads
 * that target VID to tag restore points with the replica's UUID, so it must run after
 * analyzeTargetObject. applyTargetToLastPluginJob reads the same target VID when a plugin job is
 * reused.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.ReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replication of VMware machines (scheduled replication, failback of a replica, and the
 * synchronisation phase of real-time replication): builds the plugin's replication job, and takes
 * the replica a run made into the inventory as the job object's target.
 * <p>
 * The replica goes to the job object's target location (host, cluster, resource pool...); a
 * failback without one goes back to the machine the job object already targets. Its network
 * adapters go where the job's network mapping rules say.
 */
@Service
public class VmwareReplicationService extends AbstractReplicationService {

    /**
     * Takes the replica VM and its restore points into the inventory.
     */
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    /**
     * Turns discovery items, target locations and transporters into the plugin's host and
     * transporter types.
     */
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    /**
     * Finds the VM a transporter runs in, so the plugin job can describe that transporter as a
     * VMware VM.
     */
    @Autowired
    private VmwareTransporterVmResolver vmwareTransporterVmResolver;

    /**
     * Turns the job options and the source adapters into the plugin's adapter-to-network mapping.
     */
    @Autowired
    private NetworkMappingService networkMappingService;

    /**
     * The plugin request of one replication run; called inside a resolver read. jobObject is the
     * job (or site recovery) object, targetName the name of the replica.
     */
    public ExecuteJobRequest prepareReplicationPluginCall(EventConstants.ACTIVITY activity, DateTime executionStartTime,
            Job job, JobExecution jobExecution, JobOptions jobOptions, SourceObject jobObject, Identifiable source,
            String targetName, TransporterHost sourceTransporter, TransporterHost targetTransporter, int disksToProcess,
            boolean testMode, boolean skipSwap, boolean skipUnusedBlocks,
            JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
            JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
            boolean resetDifferentialTracking, JobProgressListener progressListener,
            JobCustomStateListener customStateListener, JobStopListener stopListener, Long bandwidthLimit,
            boolean useAppAware, boolean appAwareIgnoreErrors, boolean failback, boolean realtimeSyncPhase)
            throws Exception {

        // a replication from a backup writes the replica from the backup's newest recovery point
        VirtualMachine sourceItem = source instanceof VirtualMachine vm ? vm : null;
        // A source of any other type leaves both sourceItem and sourceBackup null.
        BackupObject sourceBackup = source instanceof BackupObject bo ? bo : null;
        // A backup source without a recovery point fails the run at once with a localized message
        // that names the backup.
        Savepoint sourcePoint = sourceBackup == null ? null : sourceBackup.getLastSavepoint();
        if (sourceBackup != null && sourcePoint == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.savepoint.not.found", sourceBackup.getName()));
        }
        // The VM the object already targets, such as the replica of an earlier run or the machine
        // a failback returns to; a target VID that names anything other than a VirtualMachine
        // counts as no target VM.
        VirtualMachine targetItem = jobObject.getTargetVid() == null ? null
                : InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;

        // The target location named by the object, such as a host, cluster or resource pool.
        Identifiable targetLu = jobObject.getTargetLuVid() == null ? null : InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        if (targetLu == null) {
            // a failback (or a run whose target location is gone) goes to the current target machine
            if (targetItem == null) {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.target",
                        sourceItem != null ? sourceItem.getName() : sourceBackup.getName()));
            }
            // The target VM's host stands in as the location; when no host is recorded, the VM
            // itself is used.
            targetLu = targetItem.getHost() != null ? targetItem.getHost() : targetItem;
        }
        // The discovery item comes from the location when the location carries one, and otherwise
        // from the target VM.
        VmwareDiscoveryItem targetDi = targetLu instanceof DiscoveryItemAware<?> aware
                ? (VmwareDiscoveryItem) aware.getDiscoveryItem() : targetItem.getDiscoveryItem();
        // A backup source has no discovery item, so the plugin job gets no source host info.
        VmwareDiscoveryItem sourceDi = sourceItem == null ? null : sourceItem.getDiscoveryItem();

        VmwareHypervisorHostInfo sourceHostInfo = sourceDi == null ? null : vmwarePluginDtoHelperService.toPluginType(sourceDi);
        // The location is converted to plugin form first; the optional datastore, folder and pool
        // below then overwrite parts of it.
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);
        // the replica's datastore, folder and resource pool, where the object names them
        if (jobObject.getTargetStorageVid() != null && InventoryUtils.get(gr, jobObject.getTargetStorageVid()) instanceof Datastore datastore) {
            targetHostInfo.setDatastoreMorId(datastore.getMorId());
        }
        if (jobObject.getTargetVmFolderVid() != null && InventoryUtils.get(gr, jobObject.getTargetVmFolderVid()) instanceof Folder folder) {
            targetHostInfo.setFolderMorId(folder.getMorId());
        }
        if (jobObject.getTargetPoolVid() != null && InventoryUtils.get(gr, jobObject.getTargetPoolVid()) instanceof ResourcePool pool) {
            targetHostInfo.setResourcePoolMorId(pool.getMorId());
        }

        // A source transporter is resolved only for a VM source; with a backup source this stays
        // null and the generic transporter DTO is used.
        ResolveTransporterVmResponse sourceTransporterVm = sourceTransporter == null || sourceDi == null ? null
                : vmwareTransporterVmResolver.resolveTransporterVm(sourceDi, sourceTransporter);
        // The target transporter is resolved against the target's discovery item rather than the
        // source's.
        ResolveTransporterVmResponse targetTransporterVm = targetTransporter == null ? null
                : vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter);
        // The resolver returns a response even when it finds no VM, so a VM source with a
        // transporter always takes the VMware branch; host info and VM may then be null.
        TransporterHostInfo sourceTransporterInfo = sourceTransporter == null ? null : sourceTransporterVm == null
                ? PluginDtoHelperService.toPluginType(gr, sourceTransporter)
                : vmwarePluginDtoHelperService.toPluginType(sourceTransporter, sourceTransporterVm.getHostInfo(), sourceTransporterVm.getVirtualMachine());
        // The target transporter always gets the VMware DTO; when the resolver finds no VM, its
        // host info and VM are null.
        VmwareTransporterHostInfo targetTransporterInfo = targetTransporter == null ? null
                : vmwarePluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVm.getHostInfo(), targetTransporterVm.getVirtualMachine());

        // For a job named Nightly, the name is "Nightly (<activity>)". The uuid is the object's
        // VID, then "@", then the execution id, for example "<vid>@42" for execution 42. Each
        // object in each execution therefore gets its own plugin job id.
        ReplicationJobImpl pluginJob = new ReplicationJobImpl()
                .setName(job.getName() + " (" + activity + ")")
                .setUuid(InventoryTypeService.toVid((Identifiable) jobObject) + "@" + jobExecution.getId())
                .setJobStartDate(executionStartTime)
                .setSourceHostInfo(sourceHostInfo)
                .setSourceVm(sourceItem == null ? null : new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName()))
                .setSourceBackupRepository(sourceBackup == null ? null : PluginDtoHelperService.toPluginType(gr, sourceBackup.getRepository(), false))
                .setSourceBackupObject(sourceBackup == null ? null : new JobObjectInfo(sourceBackup.getUuid(), sourceBackup.getName()))
                .setSourceSavepointIdentifier(sourcePoint == null ? null : sourcePoint.getUuid())
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetHostInfo(targetHostInfo)
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setTargetVmName(targetName)
                // a replica from a backup has the adapters of its recovery point, on the networks the point records
                .setVnicMapping(networkMappingService.resolveNicMapping(jobOptions, sourceItem != null ? sourceItem.getVirtualNics()
                        : sourcePoint.getVirtualNics().stream().map(nic -> new VirtualNic().setMac(nic.getIdentifier())
                                .setNetwork(InventoryUtils.get(gr, nic.getNetworkVid()))).toList(), testMode,
                        network -> ((Network) network).getMorId()))
                .setDisksToProcess(disksToProcess)
                .setTestMode(testMode)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setDifferentialTrackingMode(differentialTrackingMode)
                .setDifferentialTrackingFallbackAction(differentialTrackingFallbackAction)
                .setResetDifferentialTracking(resetDifferentialTracking)
                .setNetworkAccelerationMode(getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, source, false))
                .setEncryptData(isUseEncryptionMode(sourceTransporter, targetTransporter, job, source))
                .setBandwidthLimit(bandwidthLimit)
                .setAppAware(useAppAware)
                .setAppAwareIgnoreErrors(appAwareIgnoreErrors)
                .setFailback(failback)
                .setRealtimeSyncPhase(realtimeSyncPhase);
        // Carries the custom state stored on the job object into the plugin job, so the plugin
        // starts from what an earlier run saved there.
        pluginJob.setCustomState(jobObject.getCustomState());

        // The three listeners are passed to the plugin unchanged.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobStopListener(stopListener);
    }

    /**
     * Takes the replica the run reported into the inventory, records it as the object's target and
     * returns the identifiers of the restore points the run made. Nothing is done for a run that
     * ended without a finished state, or was stopped before a replica was made.
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
            SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        // Only the plugin's last reported state decides the outcome.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // A run without a finished replication state changes nothing and returns no restore
        // points.
        if (!(lastJobState instanceof ReplicationFinishedJobStateInfo finished)) {
            return null;
        }
        // A finished state without a replica is accepted only when the run was stopped; otherwise
        // the run fails with a message naming the source.
        if (finished.getReplicaVmIdentifier() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }
        // The replica is recorded before the identifiers are returned, because accountSavepoints
        // needs the object's target VID to name this replica.
        accountReplica(sourceObject, finished.getReplicaVmIdentifier());
        return finished.getSavepointIdentifiers();
    }

    /**
     * As analyzeTargetObject; a failed run still records the replica it left, but returns no
     * restore points so the last good one stays the current one.
     */
    @Override
    public String[] analyzeRealtimeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
            SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, boolean wasFailed)
            throws JobRunnerException {
        // A run that did not fail is handled exactly like a scheduled replication.
        if (!wasFailed) {
            return analyzeTargetObject(runDataCopyResponse, executionStartTime, sourceObject, srcInfo, wasStopped);
        }
        // After a failure, a replica the plugin still reported is recorded so the next run
        // continues it.
        if (runDataCopyResponse.getLastPluginJobState() instanceof ReplicationFinishedJobStateInfo finished
                && finished.getReplicaVmIdentifier() != null) {
            accountReplica(sourceObject, finished.getReplicaVmIdentifier());
        }
        // Returning no identifiers keeps the last good recovery point current.
        return null;
    }

    /**
     * Records the restore points a run made as recovery points of the object's replica (matched by its BIOS UUID).
     */
    public void accountSavepoints(SourceObject sourceObject, String[] savepointIdentifiers) throws Exception {
        // Precondition: the object's target VID must name a VirtualMachine, which accountReplica
        // leaves it as. The UUID is read inside a resolver read on a reattached copy.
        String replicaUuid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) ((VirtualMachine) InventoryUtils.get(gr, gr.reattach(sourceObject).getTargetVid())).getUuid();
            }
        });
        // Each identifier becomes one FULL savepoint, with the identifier as both uuid and name,
        // neutral check and removal states, and the replica's UUID as hardware UUID. The current
        // time is read once per savepoint.
        List<Savepoint> savepoints = new ArrayList<>();
        for (String identifier : savepointIdentifiers) {
            savepoints.add(new Savepoint().setUuid(identifier).setName(identifier).setType(Savepoint.TYPE.FULL)
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL).setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                    .setCreated(DatetimeUtils.getCurrentDatetime()).setHwUuid(replicaUuid));
        }
        // An empty identifier array still sends a request, with an empty list.
        vmwareDiscoveryService.accountSavepoints(new AccountSavepointsRequest(savepoints));
    }

    /**
     * A retried or closed run continues the replica the object already has.
     */
    @Override
    public void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject) {
        // Plugin jobs of other types, or a missing object, are left as they are.
        if (!(pluginJob instanceof ReplicationJobImpl replicationJob) || sourceObject == null) {
            return;
        }
        try {
            // The target VM is replaced only when the object's target VID still resolves to a
            // VirtualMachine; otherwise the plugin job keeps the target it had.
            gr.read(() -> {
                SourceObject local = gr.reattach(sourceObject);
                if (local.getTargetVid() != null && InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm) {
                    replicationJob.setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            });
        } catch (Exception e) {
            // Errors are only logged, so the retried or closed run goes on with the plugin job's
            // previous target.
            alerter.error(e);
        }
    }

    /**
     * The datacenter comes from the target location, or from the current target VM if the location
     * has none. The replica is then accounted by MOR id in that datacenter, and its VID is stored
     * as the object's target in a separate write.
     */
    private void accountReplica(SourceObject sourceObject, String replicaMorId) throws JobRunnerException {
        try {
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    SourceObject local = gr.reattach(sourceObject);
                    Datacenter datacenter = null;
                    // Only locations that know their datacenter can supply it here.
                    if (local.getTargetLuVid() != null && InventoryUtils.get(gr, local.getTargetLuVid()) instanceof DatacenterAware aware) {
                        datacenter = aware.getDatacenter();
                    }
                    if (datacenter == null && local.getTargetVid() != null
                            && InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm) {
                        datacenter = vm.getDatacenter();
                    }
                    // Without a datacenter, the replica cannot be accounted, so the run fails with
                    // the replica's MOR id in the message.
                    if (datacenter == null) {
                        throw new JobRunnerException("No target datacenter for replica " + replicaMorId);
                    }
                    return (T) new AccountVirtualMachineRequest(replicaMorId, datacenter);
                }
            });
            // The discovery call runs outside the read, between the read and the write.
            AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
            VirtualMachine replica = accountResponse.getVm();
            // If the discovery service returns no VM, the object's target stays unchanged and no
            // error is raised.
            if (replica != null) {
                gr.write(() -> {
                    SourceObject local = gr.reattach(sourceObject);
                    local.setTargetVid(InventoryTypeService.toVid(gr.reattach(replica)));
                    gr.save(local);
                });
            }
        } catch (JobRunnerException e) {
            // JobRunnerExceptions, including the missing-datacenter one, pass through unchanged.
            throw e;
        } catch (Throwable t) {
            // Any other failure, errors included, is wrapped so that callers only see
            // JobRunnerException.
            throw new JobRunnerException(t);
        }
    }
}
