/*
 * Builds the plugin request for a Proxmox VE flash boot, or for the discard of a booted VM, for
 * one job object, and reads the plugin's last reported state afterwards. preparePluginCall
 * resolves the savepoint, its repository and transporter, the target node and the optional target
 * VM. It packs them with the job options into a ProxmoxVmBootJob whose destroy flag selects
 * discarding. After the run, analyzeBootedObject looks up the reported VM id in the inventory,
 * refreshing the node's discovery item once if needed, and analyzeDiscardedObject clears the
 * target once the VM is gone. closeLastPluginCall copies the recorded target back into the last
 * plugin job before the base class closes it.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.ProxmoxVmBootFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.ProxmoxVmBootJob;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractFlashBootDataCopy;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of a Proxmox VE flash boot: the plugin boots the job object's savepoint straight from its repository
 * as a VM on the node the object targets (FLASH_BOOT; with FLASH_BOOT_WITH_DISCARD the VM is discarded in the cleanup
 * after the main run), or removes the booted VM again (DISCARD). The booted VM becomes the object's target (RUNNING_VM);
 * a discarded one leaves the inventory and the object (DISCARDED).
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope("prototype")
public class FlashBootDataCopy extends AbstractFlashBootDataCopy {

    public static final String BEAN_NAME = "ProxmoxFlashBootDataCopy";

    /**
     * Used only by analyzeBootedObject, to refresh the target node's discovery item when the
     * booted VM is not yet in the inventory.
     */
    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    /**
     * Builds one plugin call; the same request shape serves booting and discarding, and discard
     * only changes the destroy flag sent to the plugin.
     */
    @Override
    protected ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime,
            JobObjectRunListener jobObjectRunListener, boolean discard) throws Exception {
        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);
        final Job job = jobObject.getJob();
        final JobOptions jobOptions = job.getJobOptions();

        final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // When the savepoint vid yields no pair, a null savepoint id is passed, and the choice of
        // savepoint is left to selectSavepoint.
        final Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        final SavepointSelectionResponse spSelectionResult =
                savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        final Savepoint savepoint = spSelectionResult.getSavepoint();

        // a federated repository keeps the savepoint in one of its members
        BackupRepository backupRepository = sourceItem.getRepository();
        // Both conditions are needed: a federated repository whose savepoint has no actual
        // repository id keeps the federated repository itself as the source.
        if (backupRepository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
            backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        // The transporter comes from the repository resolved above, so for a federated repository
        // it is the member's transporter.
        final TransporterHost sourceTransporter = backupRepository.getTransporterHost();

        final ProxmoxHost targetHost = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        final ProxmoxDiscoveryItem di = targetHost.getDiscoveryItem();
        // May be null when the object targets no existing VM; setTargetVm then sends no VM, and
        // the plugin gets only the new VM name.
        final VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        // The name is derived from the job type, the naming type option, the source item's name
        // and the object's own target name, and is also shown by the progress listener.
        final String targetVmName = jobOperationUtilityService.createTargetObjectName(
                job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        // verification needs a running machine
        final boolean powerVmOn = Boolean.TRUE.equals(jobOptions.getPowerVmsOn())
                || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

        // Encryption info is derived from the savepoint and the job's encryption password id, not
        // from a per-object password.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
                savepoint, jobOptions.getEncryptionPasswordId());
        // An encrypted savepoint that still needs a password raises the EventBecr002 alarm and
        // fails the call before any plugin job is built.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobRunnerException("Feature does not support");
        }
        // Only encrypted savepoints are checked for a compatible transporter; a flash boot passes
        // no target transporter, so null is given for it.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
        }

        // Each call gets a fresh random UUID, and the start time is converted to the job's
        // timezone. The host info carries the discovery item's port and credentials, and the pool
        // name is sent only when the pool vid resolves to a ProxmoxPool. powerVmOn is true when
        // the job's option is TRUE (null counts as false) or when any verification type other than
        // NONE is set. For example, with powerVmsOn null and verification NONE, false is sent.
        ProxmoxVmBootJob pluginJob = new ProxmoxVmBootJob()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(startTime, job.resolveTimezone()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(sourceTransporter))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setBackupObjectUuid(sourceItem.getUuid())
                .setSavepointUuid(savepoint.getUuid())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setTargetHostInfo(new ProxmoxHypervisorHostInfo(targetHost.getName(), targetHost.getHostNameOrIp(), di.getPort(),
                        di.getUsername(), di.getPassword()))
                .setTargetNode(targetHost.getApiHostId())
                .setTargetPool(InventoryUtils.get(gr, jobObject.getTargetPoolVid()) instanceof ProxmoxPool pool ? pool.getName() : null)
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(String.valueOf(targetItem.getVmId()), targetItem.getName()))
                .setTargetVmName(targetVmName)
                .setPowerVmOn(powerVmOn)
                .setGenerateMac(jobOptions.getGenerateMac())
                .setDestroy(discard);
        // The object's stored custom state goes to the plugin; the custom state listener below is
        // built on the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // The progress and custom state listeners both run under a system account, not the job
        // owner's.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // The progress listener reports the source name against the computed target VM name and
        // forwards to the object's run listener; the stop listener comes from the base class.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService,
                        sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo))
                .setJobStopListener(getPluginStopListener());
    }

    /**
     * Records the booted machine as the object's target (refreshing the target host's discovery
     * item when the inventory does not know it yet) and applies the object's pending edit changes.
     */
    @Override
    protected void analyzeBootedObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo,
            boolean wasStopped) throws JobRunnerException, JobObjectServiceException {
        // Any last state other than a boot-finished state is ignored, and the object's status and
        // target stay unchanged.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof ProxmoxVmBootFinishedJobStateInfo finished)) {
            return;
        }
        // No VM id is an error only for a run that was not stopped; a stopped run returns quietly,
        // but an unstopped one marks the object FAILED and throws.
        if (finished.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return;
            }
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "booted VM of " + srcInfo.getName()));
        }
        try {
            // The discovery item is fetched in its own read closure; a missing target host yields
            // null, which ends in the FAILED branch below.
            ProxmoxDiscoveryItem targetDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    ProxmoxHost targetHost = InventoryUtils.get(gr, gr.reattach(jobObject).getTargetLuVid());
                    ProxmoxDiscoveryItem di = targetHost == null ? null : targetHost.getDiscoveryItem();
                    // loaded here: the refresh reads it after this session closed
                    gr.initialize(di);
                    return (T) di;
                }
            });
            // Non-numeric VM ids make findVm throw NumberFormatException, which the last catch
            // wraps into a JobRunnerException without setting FAILED.
            VirtualMachine vm = targetDi == null ? null : findVm(targetDi, finished.getRecoveredVmIdentifier());
            if (vm == null && targetDi != null) {
                // discovers the machines the server has now, the booted one among them
                proxmoxDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(targetDi));
                vm = findVm(targetDi, finished.getRecoveredVmIdentifier());
            }
            // Still not found after one refresh, or the target host is missing: the object is
            // marked FAILED before the exception.
            if (vm == null) {
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "booted VM of " + srcInfo.getName()));
            }
            // Computed outside the write closure so the lambda captures a final value.
            final String vmVid = InventoryTypeService.toVid(vm);
            // The new target and the object's pending edit changes are applied together and saved
            // in one write.
            gr.write(() -> {
                JobObject jo = gr.reattach(jobObject);
                jo.setTargetVid(vmVid);
                jo.applyEditChanges();
                gr.save(jo);
            });
            // RUNNING_VM is set only after the new target is saved, so an object in that status
            // already points at the booted VM.
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * When the plugin no longer reports the machine, it is dropped from the inventory (unless
     * another job depends on it) and the object is DISCARDED; otherwise it stays DISCARDING.
     */
    @Override
    protected void analyzeDiscardedObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject) throws JobObjectServiceException {
        // Last states other than a boot-finished state leave the object untouched.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof ProxmoxVmBootFinishedJobStateInfo finished)) {
            return;
        }
        // The plugin still reports the VM, so it was not removed; the object stays DISCARDING and
        // keeps its target vid.
        if (finished.getRecoveredVmIdentifier() != null) {
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            return;
        }
        JobObject local = gr.reattach(jobObject);
        try {
            // Lookup, dependency check and removal share one try, so any failure among them only
            // reaches the alerter.
            VirtualMachine vm = InventoryUtils.get(gr, local.getTargetVid());
            if (vm != null) {
                // Other jobs depending on the VM are checked with this object's own job excluded;
                // any blocking job keeps the VM in the inventory.
                GetDependentJobsResponse dependents = jobService.getDependentJobs(
                        GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL).setExcludeJob(local.getJob()));
                if (dependents.getBlockingJobs().isEmpty()) {
                    // the server no longer has the machine: it leaves the inventory (a refresh would keep it as NOT_FOUND)
                    gr.remove(vm);
                }
            }
        } catch (Throwable t) {
            // An error here does not stop the discard: the target is still cleared and the object
            // still becomes DISCARDED.
            alerter.error(t);
        }
        // Runs on every path past the VM id check, whether or not the VM left the inventory.
        local.setTargetVid(null);
        gr.save(local);
        jobObjectService.updateJobObjectRuntimeStatus(local, JobObjectRuntimeInfo.STATUS.DISCARDED);
    }

    /**
     * The VM of the server that has the VM id the plugin reported.
     */
    private VirtualMachine findVm(ProxmoxDiscoveryItem di, String vmId) throws Exception {
        // All inventory VMs with the numeric vmId are loaded and the first whose discovery item
        // has the same id as di is returned, else null. Example: if VM 105 is known on two
        // servers, only the one belonging to di's server matches. A non-numeric id throws
        // NumberFormatException.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.getMultipleByAttribute(VirtualMachine.class, null, "vmId", Long.valueOf(vmId)).stream()
                        .filter(vm -> vm.getDiscoveryItem() != null && di.getId().equals(vm.getDiscoveryItem().getId()))
                        .findFirst().orElse(null);
            }
        });
    }

    /**
     * The plugin job is closed with the machine the object now targets (recorded after the call
     * was prepared).
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Only a boot job is updated; analyzeBootedObject stored the new target after the request
        // was built, so the job still held the earlier target or none.
        if (getLastPluginJob() instanceof ProxmoxVmBootJob bootJob) {
            SourceObject local = gr.reattach(sourceObject);
            // A target vid that no longer resolves to a VirtualMachine leaves the plugin job's
            // earlier target as it was.
            if (local.getTargetVid() != null && InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm) {
                bootJob.setTargetVm(new JobObjectInfo(String.valueOf(vm.getVmId()), vm.getName()));
            }
        }
        // Always called, whatever the type of the last plugin job.
        super.closeLastPluginCall(sourceObject);
    }
}
