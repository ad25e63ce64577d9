/*
 * Runs as a data copy action for a backup job object. `run` builds a boot plugin job from the
 * backup's selected savepoint and the job's verification target, then executes it through the
 * hypervisor plugin's job service. When the plugin reports a VM identifier, `run` stores it as
 * `VmVerificationDataCopyState`. The `bootJob` field carries the booted VM from `run` to
 * `runCleanupAfterMainRun`, which sends the same job again with the destroy flag through the same
 * `boot` path. Cleanup therefore only acts on an instance whose `run` recorded a VM, and both
 * paths find the backup through `backupVid`.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * For the VM verification of a backup: boots a powered-on VM from the recovery point the backup just made, on the
 * job's verification target, and leaves its identifier for the verification step (VmVerificationDataCopyState).
 * After the main run of the job object the booted VM is discarded. A job object that is not verified, or whose
 * backup made no recovery point, boots nothing; a boot that fails skips the verification, not the backup.
 */
@Component(VmVerificationDataCopy.BEAN_NAME)
@Scope("prototype")
public class VmVerificationDataCopy extends AbstractDataCopyVmware implements SupportsCleanupJoRun {

    /**
     * Spring bean name; the prototype scope gives each lookup its own instance, so the `bootJob`
     * state is not shared between job objects.
     */
    public static final String BEAN_NAME = "VmwareVmVerificationDataCopy";

    /**
     * Used only to pick the savepoint the VM is booted from.
     */
    @Autowired
    private SavepointService savepointService;

    /** the plugin job that booted the VM, reused to discard it */
    private VmBootJobImpl bootJob;

    /**
     * Returns succeeded only when the plugin reported the booted VM's identifier; every other
     * outcome is a skipped response, so the backup result is never failed here.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        // The skip flag may already be set by an earlier verification step, such as the licence
        // check. A null backup vid means the run made no backup to boot from.
        if (context.isSkipVmVerification() || backupVid(context) == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            Job job = gr.reattach(context.getJob());
            BackupObject backup = InventoryUtils.getExisting(gr, backupVid(context));
            // The boot job is built inside a read closure. The job and backup are reattached there
            // again before their properties are read.
            bootJob = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) createBootJob(gr.reattach(job), gr.reattach(backup), context.getSrcInfo().getName());
                }
            });
            // Executes the boot job and waits for the plugin's final job state.
            RunDataCopyResponse response = boot(request, backup);
            // Only a finished recovery state that carries a VM identifier counts as a boot; any
            // other last state falls through to the skip below.
            if (response.getLastPluginJobState() instanceof BackupRecoveryFinishedJobStateInfo finished
                    && finished.getRecoveredVmIdentifier() != null) {
                // Recording the booted VM on the boot job is what later lets
                // `runCleanupAfterMainRun` find and destroy it.
                bootJob.setTargetVm(new JobObjectInfo(finished.getRecoveredVmIdentifier(), bootJob.getTargetVmName()));
                // This state is what `BackupVmVerification` reads to locate the VM; without it
                // that step marks the verification skipped.
                context.addActionState(new VmVerificationDataCopyState(finished.getRecoveredVmIdentifier()));
                return RunJobObjectActionResponse.succeeded();
            }
            // Setting the flag makes the later verification steps skip instead of looking for a VM
            // that does not exist.
            context.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped("the VM for verification was not booted");
        } catch (Throwable t) {
            alerter.error(t);
            context.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    /**
     * The backup the run of the job object made; a backup copy's is the job object's target, the copy.
     */
    private String backupVid(JobObjectRunContext context) {
        // For a backup copy job the backup is the target of the job object's source object. For
        // other job types it is the context's backup target vid.
        return context.getJob().getType() == Job.TYPE.BACKUP_COPY ? gr.reattach(context.getSourceObject()).getTargetVid() : context.getBackupTargetVid();
    }

    private VmBootJobImpl createBootJob(Job job, BackupObject backup, String sourceName) throws Exception {
        JobOptions options = job.getJobOptions();
        // The selected savepoint decides both the repository (and through it the transporter host)
        // the VM is read from and the encryption info passed on.
        SavepointSelectionResponse selection = savepointService.selectSavepoint(null, backup, false);
        BackupRepository repository = getSourceRecoveryRepository(backup, selection);
        TransporterHost transporter = repository.getTransporterHost();
        Identifiable targetLu = InventoryUtils.getExisting(gr, options.getVmVerificationTargetVid());
        // The verification target must be discovery-item aware with a VMware discovery item;
        // otherwise this cast throws and `run` skips the verification.
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware<?>) targetLu).getDiscoveryItem();
        VmBootJobImpl pluginJob = new VmBootJobImpl();
        // The VM name is the source name plus `_verification_` and the current time in
        // milliseconds, e.g. `web01_verification_` followed by that number. The VM is powered on
        // with a generated MAC address.
        pluginJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setSourceTransporter(PluginDtoHelperService.toPluginType(transporter))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetHostInfo(vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi))
                .setBackupObjectUuid(backup.getUuid())
                .setTargetVmName(sourceName + "_verification_" + System.currentTimeMillis())
                .setSavepointUuid(selection.getSavepoint().getUuid())
                .setPowerVmOn(true)
                .setGenerateMac(true)
                .setBackupEncryptionInfo(savepointEncryptionOptionsService.getSavepointEncryptionInfo(selection.getSavepoint(),
                        options.getEncryptionPasswordId()));
        return pluginJob;
    }

    private RunDataCopyResponse boot(RunJobObjectActionRequest request, BackupObject backup) {
        JobObjectRunContext context = request.getContext();
        // The plugin holder is taken from the parent context's action state; the job service is
        // chosen by the backup's hypervisor type.
        HypervisorPluginHolder holder = request.getParentContext().getActionState(HypervisorPluginHolder.class);
        ExecuteJobRequest pluginRequest = new ExecuteJobRequest()
                .setJob(bootJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, context.getSrcInfo().getName(),
                        bootJob.getTargetVmName(), BasicAccountInfo.createSystem(), request.getJobObjectRunListener().withoutDataCopy()))
                .setJobStopListener(getPluginStopListener());
        // Both the boot and the later destroy go through this one call; only the `bootJob` flags
        // differ.
        return runDataCopyCall(new RunDataCopyRequest()
                .setSrcInfo(context.getSrcInfo())
                .setPluginRequest(pluginRequest)
                .setPluginJobService(holder.getJobService(backup.getHvType()))
                .setContext(context));
    }

    /**
     * Discards the VM booted for the verification.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // Nothing to discard when `run` never built a boot job or the plugin reported no VM.
        if (bootJob == null || bootJob.getTargetVm() == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            // Reuses the boot job with its recorded target VM, marked for destruction. A new UUID
            // makes it a separate plugin job run.
            bootJob.setDestroy(true).setUuid(UUID.randomUUID().toString());
            BackupObject backup = InventoryUtils.getExisting(gr, backupVid(request.getContext()));
            RunJobObjectActionResponse response = createResponse(boot(request, backup));
            // Cleared once the destroy call returns, so a second cleanup call on this instance
            // skips.
            bootJob = null;
            // A failed destroy is reported as skipped with a message rather than passed on as a
            // failure.
            return response.isOk() ? response : RunJobObjectActionResponse.skipped("the VM booted for verification was not discarded");
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        // Run weight of 20, four times the 5 given to the verification actions.
        return 20;
    }
}
