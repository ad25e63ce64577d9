/*
 * Verifies the VM created from a backup or backup copy job. The run checks three skip conditions
 * in order and records SKIPPED at the first that holds: the context's skip flag, a template
 * source, and a missing data-copy state that holds the created VM's identifier. After that it
 * loads the target host from the job's verification options, waits the configured delay and calls
 * verifyVm. Any throwable is logged, marks FAILED and is answered as skipped. The response is
 * succeeded only when the step's stored state reads SUCCEEDED.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Backup vm verification job runner
 *
 */
@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ProxmoxBackupVmVerification";

    /**
     * The job types assertSupportedJob accepts here; any other type throws and ends in FAILED.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep jobExecutionStep = jobObjectRunContext.getJobExecutionStep();
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(jobExecutionStep);
            return RunJobObjectActionResponse.skipped();
        }

        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        if (skipForVmTemplate(srcInfo)) {
            markVerificationSkipped(jobExecutionStep);
            return RunJobObjectActionResponse.skipped();
        }

        // The data-copy state is the only source of the created VM's identifier, so without it
        // there is nothing to verify.
        if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
            markVerificationSkipped(jobExecutionStep);
            return RunJobObjectActionResponse.skipped();
        }
        try {
            Job job = gr.reattach(jobObjectRunContext.getJob());
            // Throws for job types outside the set, and the outer catch then records FAILED.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            VmVerificationDataCopyState vmActionState = jobObjectRunContext.getActionState(VmVerificationDataCopyState.class);
            // This identifier is parsed into the numeric Proxmox VM id before it is passed to
            // verifyVm.
            String createdVirtualMachineIdentifier = vmActionState.getCreatedVirtualMachineIdentifier();

            // The verification target vid is split into a type and id pair, and getExisting loads
            // the host for that pair.
            Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(job.getJobOptions().getVmVerificationTargetVid());
            ProxmoxHost host = InventoryUtils.getExisting(gr, targetLuInfo);
            try {
                Integer vmVerificationDelay = job.getJobOptions().getVmVerificationDelay();
                // The delay is in seconds, so a value of 30 sleeps 30 * 1000 = 30,000 ms. A null
                // or non-positive delay skips the wait.
                if (null != vmVerificationDelay && vmVerificationDelay > 0) {
                    Thread.sleep(vmVerificationDelay * 1000);
                }
                verifyVm(host, ProxmoxIdentifierUtil.getVmIdAsLong(createdVirtualMachineIdentifier), srcInfo, jobExecutionStep,
                        request.getJobObjectRunListener().getProgressListener());
            } catch (Throwable e) {
                alerter.error(e);
                markVerificationFailed(jobExecutionStep);
                return RunJobObjectActionResponse.skipped();
            }
        } catch (Throwable e) {
            alerter.error(e);
            markVerificationFailed(jobExecutionStep);
            return RunJobObjectActionResponse.skipped();
        }

        // The step is reattached to read the state verifyVm wrote. FAILED and SKIPPED both give a
        // skipped response.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(jobExecutionStep).getVerificationState()) ?
                RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        // Every run is weighted 5, whatever the context.
        return 5;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // The same finishing step is reported for every job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
