/*
 * Builds the Hyper-V plugin job that flash-boots a machine from a backup savepoint, or, with the
 * discard flag, tears such a machine down, and then reads the plugin's final job state to keep the
 * job object in step. preparePluginCall resolves the savepoint, the repository that actually holds
 * it and that repository's transporter, the target host and machine, and the encryption info. It
 * then wraps the plugin job with progress, custom-state and stop listeners. analyzeBootedObject
 * records the machine the plugin reports and sets RUNNING_VM, analyzeDiscardedObject clears it and
 * sets DISCARDED, and closeLastPluginCall copies the recorded target machine into the last plugin
 * job before the base class closes it.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.HypervVmBootFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.HypervVmBootJob;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.AbstractMappingResolver;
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
import com.company.product.dto.Pair;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Flash boot of a Hyper-V machine from a savepoint of its backup, and the discard of a machine
 * booted that way (the actions are those of the base class).
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope("prototype")
public class FlashBootDataCopy extends AbstractFlashBootDataCopy {

    /**
     * Name the prototype-scoped component is registered under; prototype scope gives each lookup a
     * new instance.
     */
    public static final String BEAN_NAME = "HypervFlashBootDataCopy";

    /**
     * Used after a boot to refresh the target host's discovery item and after a discard to destroy
     * the machine with the INVENTORY_ONLY destroy type.
     */
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    /**
     * The same plugin job type serves both directions: discard only flips setDestroy, so a discard
     * call is built from the same savepoint, host and naming data as the boot. Throws
     * JobRunnerException when the savepoint is encrypted and still needs a password.
     */
    @Override
    protected ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, DateTime startTime,
            JobObjectRunListener jobObjectRunListener, boolean discard) throws Exception {
        // The parameters are reassigned to the returned objects, so every later navigation (job,
        // options, vids) goes through them.
        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);
        final Job job = jobObject.getJob();
        final JobOptions jobOptions = job.getJobOptions();

        final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // A savepoint vid that fromVid cannot parse yields null, and null is then passed as the
        // savepoint id; the choice in that case is left to selectSavepoint.
        final Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        final SavepointSelectionResponse spSelectionResult =
                savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        final Savepoint savepoint = spSelectionResult.getSavepoint();

        // a federated repository keeps the savepoint in one of its members
        BackupRepository backupRepository = sourceItem.getRepository();
        // With no actual repository id on the savepoint, the backup object's own repository is
        // kept.
        if (backupRepository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
            backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        // Taken after the federated switch, so for a federated repository this is the member
        // repository's transporter.
        final TransporterHost sourceTransporter = backupRepository.getTransporterHost();

        // The host is fetched with getExisting, while the target machine may be absent, in which
        // case the plugin job gets a null target VM and relies on the generated name.
        final HypervHost targetHost = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        final VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        // Built from the job type, the job's naming type, the source name and the object's target
        // name.
        final String targetVmName = jobOperationUtilityService.createTargetObjectName(
                job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        // verification needs a running machine
        final boolean powerVmOn = Boolean.TRUE.equals(jobOptions.getPowerVmsOn())
                || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

        // The password id comes from the job options here, whereas the recovery action reads it
        // from the job object.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(
                savepoint, jobOptions.getEncryptionPasswordId());
        // Encrypted and still needing a password: an EventBecr002 alarm is raised first, then the
        // call fails with JobRunnerException, so no plugin job is built.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobRunnerException("Feature does not support");
        }
        // Encrypted with a usable password: only the source transporter takes part in this call,
        // so null is passed for the target transporter.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
        }

        // A fresh random UUID makes each prepared call a separate plugin job; the start time is
        // converted to the job's resolved timezone before it is sent.
        HypervVmBootJob pluginJob = new HypervVmBootJob()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(startTime, job.resolveTimezone()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(sourceTransporter))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setBackupObjectUuid(sourceItem.getUuid())
                .setSavepointUuid(savepoint.getUuid())
                .setBackupEncryptionInfo(backupEncryptionInfo)
                .setTargetHost(targetHost.getName())
                .setTargetPath(jobObject.getTargetStoragePath())
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setTargetVmName(targetVmName)
                .setVnicMapping(dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, new AbstractMappingResolver() { }))
                .setPowerVmOn(powerVmOn)
                .setGenerateMac(jobOptions.getGenerateMac())
                .setDestroy(discard);
        // Hands the job object's stored custom state to the plugin; JobCustomStateListenerImpl
        // below receives the same job object for state the plugin reports back.
        pluginJob.setCustomState(jobObject.getCustomState());

        // Both listeners run under a system account rather than the job owner's.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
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
        // Any other final state type, including none at all, leaves the object untouched.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof HypervVmBootFinishedJobStateInfo finished)) {
            return;
        }
        // No machine reported: a stopped run ends quietly, while a completed one marks the object
        // FAILED before throwing, so the status is set even though the exception aborts the
        // caller.
        if (finished.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return;
            }
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.flashboot.no.vm", srcInfo.getName()));
        }
        try {
            // The inventory may not yet know a freshly booted machine; a miss leads to one refresh
            // of the target host's discovery item and a second lookup by the same UUID.
            VirtualMachine vm = gr.getByUuid(VirtualMachine.class, finished.getRecoveredVmIdentifier());
            if (vm == null) {
                HypervDiscoveryItem targetDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        // Host comes from the object's target location vid; an unknown host gives
                        // a null discovery item and so no refresh.
                        HypervHost targetHost = InventoryUtils.get(gr, gr.reattach(jobObject).getTargetLuVid());
                        HypervDiscoveryItem di = targetHost == null ? null : targetHost.getDiscoveryItem();
                        // loaded here: the refresh reads it after this session closed
                        gr.initialize(di);
                        return (T) di;
                    }
                });
                if (targetDi != null) {
                    // discovers the machines the host has now, the booted one among them
                    hypervDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(targetDi));
                    vm = gr.getByUuid(VirtualMachine.class, finished.getRecoveredVmIdentifier());
                }
            }
            // Still unknown after the refresh, or no host to refresh: the object is marked FAILED
            // and the run fails with the source's name in the message.
            if (vm == null) {
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.flashboot.no.vm", srcInfo.getName()));
            }
            final String vmVid = InventoryTypeService.toVid(vm);
            // Target vid and pending edit changes are saved together in one write closure, and
            // only after it succeeds is RUNNING_VM set.
            gr.write(() -> {
                JobObject jo = gr.reattach(jobObject);
                jo.setTargetVid(vmVid);
                jo.applyEditChanges();
                gr.save(jo);
            });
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
        // Only a flash-boot finished state is acted on; any other state leaves the status as it
        // was.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (!(lastJobState instanceof HypervVmBootFinishedJobStateInfo finished)) {
            return;
        }
        // The plugin still reporting a machine identifier means the machine is not gone yet, so
        // the object stays DISCARDING and keeps its target.
        if (finished.getRecoveredVmIdentifier() != null) {
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            return;
        }
        JobObject local = gr.reattach(jobObject);
        try {
            // The machine is removed from the inventory only when no other job blocks it; the
            // current job is excluded from the dependency check so it cannot block itself.
            VirtualMachine vm = InventoryUtils.get(gr, local.getTargetVid());
            if (vm != null) {
                GetDependentJobsResponse dependents = jobService.getDependentJobs(
                        GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL).setExcludeJob(local.getJob()));
                if (dependents.getBlockingJobs().isEmpty()) {
                    hypervDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest()
                            .setVirtualMachine(vm)
                            .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY));
                }
            }
        } catch (Throwable t) {
            // Failures here are reported and swallowed, so the object is still cleared and marked
            // DISCARDED.
            alerter.error(t);
        }
        // The target vid is cleared whether or not the machine was destroyed, for example when
        // another job still depends on it.
        local.setTargetVid(null);
        gr.save(local);
        jobObjectService.updateJobObjectRuntimeStatus(local, JobObjectRuntimeInfo.STATUS.DISCARDED);
    }

    /**
     * The plugin job is closed with the machine the object now targets (recorded after the call
     * was prepared).
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Only a flash-boot plugin job is updated; for any other last job the base class closes it
        // unchanged.
        if (getLastPluginJob() instanceof HypervVmBootJob bootJob) {
            SourceObject local = gr.reattach(sourceObject);
            // A target vid that is null or does not resolve to a virtual machine leaves the target
            // VM set when the call was prepared.
            if (local.getTargetVid() != null && InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm) {
                bootJob.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
            }
        }
        // Reached on every path, so the base class always closes the last plugin call.
        super.closeLastPluginCall(sourceObject);
    }
}
