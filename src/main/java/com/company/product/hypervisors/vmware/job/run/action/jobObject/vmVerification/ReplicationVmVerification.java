/*
 * Runs in a replication job object against the replica named by the source object's target vid. It
 * checks the job's verification type itself rather than relying on a data copy state. It then
 * powers the replica on, calls the inherited `verifyVm` with the step and progress listener, and
 * powers it off in a `finally` block. Each power task is awaited through `check`, so a failed task
 * throws and the step is marked failed. The response is derived from the step's stored
 * verification state.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Verifies the replica a VMware replication made: powers it on, waits for its guest tools (and takes a screenshot
 * when the job asks for one), stores the outcome on the execution step and powers the replica off again, so the
 * next run continues it. The outcome never fails the replication: a replica that does not come up is reported and
 * the step is skipped.
 */
@Component(ReplicationVmVerification.BEAN_NAME)
@Scope("prototype")
public class ReplicationVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    /**
     * Spring bean name; prototype scope gives each lookup its own instance.
     */
    public static final String BEAN_NAME = "VmwareReplicationVmVerification";

    /**
     * Only replication jobs pass the supported-job check.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        JobExecutionStep step = context.getJobExecutionStep();
        try {
            Job job = gr.reattach(context.getJob());
            JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();
            // A null or `NONE` verification type, or the shared skip flag, marks the step skipped
            // before any power operation.
            if (context.isSkipVmVerification() || type == null || type == JobOptions.VM_VERIFICATION_TYPE.NONE) {
                markVerificationSkipped(step);
                return RunJobObjectActionResponse.skipped();
            }
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            // The target vid must resolve to a VMware virtual machine; anything else, including
            // nothing, marks the step skipped with a reason.
            if (!(InventoryUtils.get(gr, sourceObject.getTargetVid()) instanceof VirtualMachine replica)) {
                markVerificationSkipped(step);
                return RunJobObjectActionResponse.skipped("no replica to verify");
            }
            // Try-with-resources closes the service instance after power off, whether verification
            // succeeds or throws.
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, replica)) {
                com.vmware.vim25.mo.VirtualMachine vm = VmwareUtils.createVm(replica.getMorId(), si);
                // A power-on failure throws here, before `verifyVm`, and ends in the catch below,
                // which marks the step failed.
                check(vm.powerOnVM_Task(null));
                try {
                    verifyVm(vm, context.getSrcInfo(), step, request.getJobObjectRunListener().getProgressListener());
                } finally {
                    // Power off runs even when verification throws. An exception from it replaces
                    // one thrown by the verification, and either one reaches the catch below.
                    check(vm.powerOffVM_Task());
                }
            }
        } catch (Throwable t) {
            // Any failure is reported and marks the step failed; it does not fail the replication.
            alerter.error(t);
            markVerificationFailed(step);
        }
        // Only a stored `SUCCEEDED` state gives succeeded; every other state gives skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    /**
     * Blocks until the task ends and compares its state with the SDK's success value. On any other
     * state it throws with the task's localized error message, or `Power operation failed` when
     * the task has no error.
     */
    private static void check(Task task) {
        if (!TaskInfoState.SUCCESS.value().equals(task.waitForTask())) {
            throw new IllegalStateException(task.getTaskInfo().getError() == null ? "Power operation failed"
                    : task.getTaskInfo().getError().getLocalizedMessage());
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        // Same run weight as the backup verification.
        return 5;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // The action finishes the `VM_VERIFICATION` logical step whatever the job type.
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
