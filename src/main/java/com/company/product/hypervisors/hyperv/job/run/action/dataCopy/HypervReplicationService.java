package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.HypervReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.HypervReplicationJob;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Net;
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

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replication of Hyper-V machines (failback of a replica, for a job object or a site recovery
 * item): builds the plugin's replication job, and takes the replica a run made into the inventory
 * as the object's target.
 * <p>
 * The replica goes to the host of the object's target location; a failback without one goes back
 * to the host of the machine the object already targets. Its network adapters go where the job's
 * network mapping rules say.
 */
@Service
public class HypervReplicationService extends AbstractReplicationService {

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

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
            QuiescingService quiescingService, boolean useAppAware, boolean appAwareIgnoreErrors) throws Exception {

        // a replication from a backup writes the replica from the backup's newest recovery point
        VirtualMachine sourceItem = source instanceof VirtualMachine vm ? vm : null;
        BackupObject sourceBackup = source instanceof BackupObject bo ? bo : null;
        Savepoint sourcePoint = sourceBackup == null ? null : sourceBackup.getLastSavepoint();
        if (sourceBackup != null && sourcePoint == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.savepoint.not.found", sourceBackup.getName()));
        }
        VirtualMachine targetItem = jobObject.getTargetVid() == null ? null
                : InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
        HypervHost targetHost = getTargetHost(jobObject, targetItem);
        if (targetHost == null) {
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.target",
                    sourceItem != null ? sourceItem.getName() : sourceBackup.getName()));
        }

        HypervReplicationJob pluginJob = new HypervReplicationJob()
                .setName(job.getName() + " (" + activity + ")")
                .setUuid(InventoryTypeService.toVid((Identifiable) jobObject) + "@" + jobExecution.getId())
                .setJobStartDate(executionStartTime)
                .setSourceHost(sourceItem == null || sourceItem.getHost() == null ? null : sourceItem.getHost().getName())
                .setSourceVm(sourceItem == null ? null : new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceBackupRepository(sourceBackup == null ? null : PluginDtoHelperService.toPluginType(gr, sourceBackup.getRepository(), false))
                .setSourceBackupObject(sourceBackup == null ? null : new JobObjectInfo(sourceBackup.getUuid(), sourceBackup.getName()))
                .setSourceSavepointIdentifier(sourcePoint == null ? null : sourcePoint.getUuid())
                .setTargetHost(targetHost.getName())
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setTargetVmName(targetName)
                .setTargetPath(jobObject.getTargetStorageVid() != null && InventoryUtils.get(gr, jobObject.getTargetStorageVid()) instanceof Path path
                        ? path.getName() : null)
                // a replica from a backup has the adapters of its recovery point, on the networks the point records
                .setVnicMapping(networkMappingService.resolveNicMapping(jobOptions, sourceItem != null ? sourceItem.getVirtualNics()
                        : sourcePoint.getVirtualNics().stream().map(nic -> new VirtualNic().setMac(nic.getIdentifier())
                                .setNetwork(InventoryUtils.get(gr, nic.getNetworkVid()))).toList(), testMode, Net::getUuid))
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
                .setAppAwareIgnoreErrors(appAwareIgnoreErrors);
        pluginJob.setCustomState(jobObject.getCustomState());

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(customStateListener)
                .setJobStopListener(stopListener)
                .setQuiescingService(quiescingService);
    }

    /**
     * Takes the replica the run reported into the inventory, records it as the object's target and
     * returns the identifiers of the restore points the run made. Nothing is done for a run that
     * ended without a finished state, or was stopped before a replica was made.
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
            SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof HypervReplicationFinishedJobStateInfo finished)) {
            return null;
        }
        if (finished.getReplicaVmIdentifier() == null) {
            if (wasStopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
        }
        accountReplica(sourceObject, finished.getReplicaVmIdentifier());
        return finished.getSavepointIdentifiers();
    }

    /**
     * Records the restore points a run made as recovery points of the object's replica (matched by its GUID).
     */
    public void accountSavepoints(SourceObject sourceObject, String[] savepointIdentifiers) throws Exception {
        String replicaUuid = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) ((VirtualMachine) InventoryUtils.get(gr, gr.reattach(sourceObject).getTargetVid())).getUuid();
            }
        });
        List<Savepoint> savepoints = new ArrayList<>();
        for (String identifier : savepointIdentifiers) {
            savepoints.add(new Savepoint().setUuid(identifier).setName(identifier).setType(Savepoint.TYPE.FULL)
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL).setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                    .setCreated(DatetimeUtils.getCurrentDatetime()).setHwUuid(replicaUuid));
        }
        hypervDiscoveryService.accountSavepoints(new AccountSavepointsRequest(savepoints));
    }

    /**
     * A retried or closed run continues the replica the object already has.
     */
    @Override
    public void applyTargetToLastPluginJob(com.company.product.api.plugin.features.job.model.Job pluginJob, SourceObject sourceObject) {
        if (!(pluginJob instanceof HypervReplicationJob replicationJob) || sourceObject == null) {
            return;
        }
        try {
            gr.read(() -> {
                SourceObject local = gr.reattach(sourceObject);
                if (local.getTargetVid() != null && InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm) {
                    replicationJob.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * The host of the object's target location (a host, or the host of a target machine), else the
     * host of the machine the object already targets.
     */
    private HypervHost getTargetHost(SourceObject jobObject, VirtualMachine targetItem) {
        if (jobObject.getTargetLuVid() != null) {
            Object targetLu = InventoryUtils.get(gr, jobObject.getTargetLuVid());
            if (targetLu instanceof HypervHost host) {
                return host;
            }
            if (targetLu instanceof VirtualMachine vm && vm.getHost() != null) {
                return vm.getHost();
            }
        }
        return targetItem == null ? null : targetItem.getHost();
    }

    /**
     * Finds the replica by its Hyper-V identifier (accounting it from the target host when the
     * inventory does not know it yet), marks it a replica and records it as the object's target.
     */
    private void accountReplica(SourceObject sourceObject, String replicaUuid) throws JobRunnerException {
        try {
            VirtualMachine replica = gr.getByUuid(VirtualMachine.class, replicaUuid);
            if (replica == null) {
                HypervHost targetHost = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        SourceObject local = gr.reattach(sourceObject);
                        VirtualMachine targetItem = local.getTargetVid() == null ? null
                                : InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
                        return (T) getTargetHost(local, targetItem);
                    }
                });
                if (targetHost != null) {
                    // accounts the new replica alone, as the host has it: a refresh of the host's discovery item
                    // would need that item's exclusive lock, which the run's other VMs hold shared
                    Msvm_ComputerSystem hypervVm;
                    try (HypervService service = HypervUtils.createHypervService(gr, targetHost)) {
                        hypervVm = HypervUtils.createVm(replicaUuid, service);
                    }
                    HypervDiscoveryItem targetDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() {
                            return (T) gr.reattach(targetHost).getDiscoveryItem();
                        }
                    });
                    AccountVirtualMachineRequest accountRequest = new AccountVirtualMachineRequest(hypervVm, targetDi, targetHost);
                    accountRequest.setReplica(true);
                    replica = hypervDiscoveryService.accountVirtualMachine(accountRequest).getVm();
                }
            }
            if (replica == null) {
                throw new JobRunnerException("Replica " + replicaUuid + " is not in the inventory");
            }
            String replicaVid = InventoryTypeService.toVid(replica);
            VirtualMachine taken = replica;
            gr.write(() -> {
                gr.save(gr.reattach(taken).setIsReplica(true));
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(replicaVid);
                gr.save(local);
            });
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }
}
