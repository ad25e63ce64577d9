/*
 * Checks the VM that VmVerificationDataCopy booted for a backup or backup copy job object, using
 * the identifier that action left in the context. The host named by the job's verification target
 * is looked up, a HypervService is opened against it and the VM's Msvm_ComputerSystem handle is
 * built, all in one read closure. Both are then passed to the inherited runVmVerification. The
 * response is derived afterwards from the verification state stored on the execution step, not
 * from the call itself.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Verifies the machine that the verification data copy booted from the new backup on the verification host: waits
 * for its integration services (and takes a screenshot when the job asks for one) and stores the outcome on the
 * execution step. The outcome never fails the backup: a machine that does not come up is reported and the step is
 * skipped.
 */
@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction {

    public static final String BEAN_NAME = "HypervBackupVmVerification";

    /**
     * Job types assertSupportedJob accepts for this action.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        JobExecutionStep step = context.getJobExecutionStep();
        try {
            // Both checks are needed: the data copy sets the skip flag when the boot did not
            // succeed, and the state is absent when the data copy never recorded a VM.
            if (context.isSkipVmVerification() || !context.hasActionState(VmVerificationDataCopyState.class)) {
                markVerificationSkipped(step);
                return RunJobObjectActionResponse.skipped();
            }
            Job job = gr.reattach(context.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            String vmId = context.getActionState(VmVerificationDataCopyState.class).getCreatedVirtualMachineIdentifier();
            String targetVid = job.getJobOptions().getVmVerificationTargetVid();
            // The VM handle is built from the same HypervService that runVmVerification receives,
            // so both talk to the verification host.
            Pair<Msvm_ComputerSystem, HypervService> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    HypervHost host = InventoryUtils.getExisting(gr, targetVid);
                    HypervService hypervService = HypervUtils.createHypervService(gr, host);
                    return (T) new ImmutablePair<>(HypervUtils.createVm(vmId, hypervService), hypervService);
                }
            });
            runVmVerification(job, request.getJobObjectRunListener(), context.getSrcInfo(), step, info.getOne(), info.getTwo());
        } catch (Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
        }
        // The step is reattached to read the state that runVmVerification or the mark methods
        // stored. Anything other than SUCCEEDED, failed included, returns skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        // Relative run weight, a quarter of the data copy's 20.
        return 5;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
