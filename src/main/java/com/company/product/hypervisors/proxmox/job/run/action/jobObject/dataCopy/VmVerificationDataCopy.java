/*
 * Boots a temporary VM from the backup just made so a later step can verify it, then destroys that
 * VM once the job object's main run is over. run() resolves the backup, builds a plugin boot job
 * inside a read, and sends it through boot(). If the boot returns a recovered VM id, that id is
 * stored both on the boot job and in the context. runCleanupAfterMainRun() resends the same boot
 * job with destroy set. The bootJob and backup fields carry this state from run() to the cleanup,
 * so run() must come first on the same prototype instance.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.ProxmoxVmBootFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.ProxmoxVmBootJob;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * For the VM verification of a Proxmox VE backup: boots a powered-on VM from the recovery point the backup just made
 * (the job object's target backup), on the job's verification node, and leaves its VM id for the verification step
 * (VmVerificationDataCopyState). After the main run of the job object the booted VM is discarded. A job object that is
 * not verified, or whose backup made no recovery point, boots nothing; a boot that fails skips the verification, not
 * the backup.
 */
@Component(VmVerificationDataCopy.BEAN_NAME)
@Scope("prototype")
public class VmVerificationDataCopy extends AbstractDataCopy implements SupportsCleanupJoRun {

    public static final String BEAN_NAME = "ProxmoxVmVerificationDataCopy";

    @Autowired
    private SavepointService savepointService;

    /** the plugin job that booted the VM, reused to discard it */
    private ProxmoxVmBootJob bootJob;

    /**
     * Set by run() and later read by boot() for its hypervisor type. It is non-null whenever
     * bootJob is non-null, so the cleanup's call to boot() can rely on it.
     */
    private BackupObject backup;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        // An earlier step may already have turned verification off. Returning here leaves bootJob
        // null, so runCleanupAfterMainRun skips as well.
        if (context.isSkipVmVerification()) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            Job job = gr.reattach(context.getJob());
            // The source object's target vid is looked up in the inventory. The pattern match is
            // false for null and for any non-backup object, so both cases leave backup null and
            // end in a skip.
            backup = InventoryUtils.get(gr, gr.reattach(context.getSourceObject()).getTargetVid()) instanceof BackupObject bo ? bo : null;
            if (backup == null) {
                context.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped();
            }
            // createBootJob runs inside readAndReturn with job and backup reattached there. Its
            // reads of options, savepoint, repository and target host therefore happen within that
            // read.
            bootJob = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) createBootJob(gr.reattach(job), gr.reattach(backup), context.getSrcInfo().getName());
                }
            });
            RunDataCopyResponse response = boot(request);
            // Only a finished state that carries a recovered VM id counts as a boot. Any other
            // last state, including null or a finished state without an id, falls through to the
            // skip below.
            if (response.getLastPluginJobState() instanceof ProxmoxVmBootFinishedJobStateInfo finished
                    && finished.getRecoveredVmIdentifier() != null) {
                // Setting the target VM here is what makes the cleanup's null check pass. The
                // destroy run then resends this same job object, which now names the booted VM.
                bootJob.setTargetVm(new JobObjectInfo(finished.getRecoveredVmIdentifier(), bootJob.getTargetVmName()));
                // The recovered VM id reaches the verification step as an action state on the
                // shared context.
                context.addActionState(new VmVerificationDataCopyState(finished.getRecoveredVmIdentifier()));
                return RunJobObjectActionResponse.succeeded();
            }
            context.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped("the VM for verification was not booted");
        } catch (Throwable t) {
            alerter.error(t);
            context.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    private ProxmoxVmBootJob createBootJob(Job job, BackupObject backup, String sourceName) throws Exception {
        JobOptions options = job.getJobOptions();
        // The savepoint chosen for the backup gives both the uuid of the recovery point to boot
        // and the source of the encryption info.
        Savepoint savepoint = savepointService.selectSavepoint(null, backup, false).getSavepoint();
        // a federated repository keeps the savepoint in one of its members
        BackupRepository repository = backup.getRepository();
        // Without an actual repository id the federated repository itself is kept. The chosen
        // repository supplies both the transporter and the repository sent to the plugin.
        if (repository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
            repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        // The target host comes from the job options' verification target vid. Its api host id
        // becomes the node, and its discovery item supplies the port and credentials.
        ProxmoxHost targetHost = InventoryUtils.getExisting(gr, options.getVmVerificationTargetVid());
        ProxmoxDiscoveryItem di = targetHost.getDiscoveryItem();
        // The VM name is the source name plus a millisecond suffix. For example, source "web01" at
        // millis 123 yields "web01_verification_123".
        return new ProxmoxVmBootJob()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setSourceTransporter(PluginDtoHelperService.toPluginType(repository.getTransporterHost()))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setBackupObjectUuid(backup.getUuid())
                .setSavepointUuid(savepoint.getUuid())
                .setTargetHostInfo(new ProxmoxHypervisorHostInfo(targetHost.getName(), targetHost.getHostNameOrIp(), di.getPort(),
                        di.getUsername(), di.getPassword()))
                .setTargetNode(targetHost.getApiHostId())
                .setTargetVmName(sourceName + "_verification_" + System.currentTimeMillis())
                .setPowerVmOn(true)
                .setGenerateMac(true)
                .setBackupEncryptionInfo(savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint,
                        options.getEncryptionPasswordId()));
    }

    /**
     * This method serves both the boot and the discard. Which one runs depends only on the state
     * of the bootJob field. The plugin job service is chosen by the backup's hypervisor type from
     * the holder in the parent context.
     */
    private RunDataCopyResponse boot(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        HypervisorPluginHolder holder = request.getParentContext().getActionState(HypervisorPluginHolder.class);
        ExecuteJobRequest pluginRequest = new ExecuteJobRequest()
                .setJob(bootJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, context.getSrcInfo().getName(),
                        bootJob.getTargetVmName(), BasicAccountInfo.createSystem(), request.getJobObjectRunListener().withoutDataCopy()))
                // the booted VM is temporary: its state is not kept on the job object, whose state is the backup's
                .setCustomStateListener(customState -> true)
                .setJobStopListener(getPluginStopListener());
        // run() reads the last plugin job state from this response, while the cleanup turns the
        // response into an action result through createResponse.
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
        // Nothing was booted if run() never built a job, or if the boot returned no VM id.
        if (bootJob == null || bootJob.getTargetVm() == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            // A fresh uuid gives the destroy run a job id distinct from the boot's. The host, node
            // and target VM are unchanged.
            bootJob.setDestroy(true).setUuid(UUID.randomUUID().toString());
            RunJobObjectActionResponse response = createResponse(boot(request));
            // The field is cleared once the discard call returns, whatever the outcome, so a
            // repeated cleanup on this instance finds nothing to discard.
            bootJob = null;
            // A discard that does not succeed is reported as skipped with a message, not as a
            // failure.
            return response.isOk() ? response : RunJobObjectActionResponse.skipped("the VM booted for verification was not discarded");
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        return 20;
    }
}
