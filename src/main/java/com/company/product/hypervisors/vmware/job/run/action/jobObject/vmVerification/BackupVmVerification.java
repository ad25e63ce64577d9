/*
 * Runs after `VmVerificationDataCopy` in backup and backup copy job objects and depends on the
 * `VmVerificationDataCopyState` it left. The VM's managed object id from that state and the host
 * info of the job's verification target together locate the VM through a VMware service instance.
 * The inherited `verifyVm` then records the outcome on the execution step. The response is read
 * back from the step's verification state, so it agrees with what was stored.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Verifies the VM that the verification data copy booted from the new backup on the verification target: waits
 * for its guest tools (and takes a screenshot when the job asks for one) and stores the outcome on the execution
 * step. The outcome never fails the backup: a VM that does not come up is reported and the step is skipped.
 */
@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    /**
     * Spring bean name; prototype scope gives each lookup its own instance.
     */
    public static final String BEAN_NAME = "VmwareBackupVmVerification";

    /**
     * Only these job types pass the supported-job check below.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        JobExecutionStep step = context.getJobExecutionStep();
        ServiceInstance si = null;
        try {
            Identifiable srcInfo = context.getSrcInfo();
            // The skip flag, a missing data copy state (nothing was booted) or a template source
            // each mark the step skipped before any connection is opened.
            if (context.isSkipVmVerification() || !context.hasActionState(VmVerificationDataCopyState.class) || skipForVmTemplate(srcInfo)) {
                markVerificationSkipped(step);
                return RunJobObjectActionResponse.skipped();
            }
            Job job = gr.reattach(context.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // This is the managed object id the plugin reported for the booted VM.
            String morId = context.getActionState(VmVerificationDataCopyState.class).getCreatedVirtualMachineIdentifier();
            String targetVid = job.getJobOptions().getVmVerificationTargetVid();
            // Host info for the verification target is built inside a read closure, together with
            // the VM's managed object id.
            VmwareVmInfo vmInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    return (T) new VmwareVmInfo(morId, VmwareUtils.toHostInfo(gr, targetLu));
                }
            });
            // The connection is opened here and closed in the `finally` block, whether
            // verification succeeds or throws.
            si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
            VirtualMachine vm = VmwareUtils.createVm(vmInfo.getMorId(), si);
            verifyVm(vm, srcInfo, step, request.getJobObjectRunListener().getProgressListener());
        } catch (Throwable t) {
            alerter.error(t);
            // Any failure, from lookup to verification, marks the step failed; the method still
            // returns normally below.
            markVerificationFailed(step);
        } finally {
            if (si != null) {
                si.close();
            }
        }
        // The step is reattached and its stored state decides the result. Only `SUCCEEDED` gives
        // succeeded; a failed or skipped verification gives skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        // Run weight of 5, a quarter of the boot data copy's 20.
        return 5;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // The action finishes the `VM_VERIFICATION` logical step whatever the job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
