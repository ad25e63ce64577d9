/*
 * Checks a replica VM in place rather than booting a copy. The source object's target is resolved
 * to an inventory VirtualMachine, and a HypervService is opened on its host. The replica's
 * Msvm_ComputerSystem is then powered on for runVmVerification and powered off again in a finally
 * block. Verification is skipped when the skip flag is set, the job's verification type is missing
 * or NONE, or the target is not a VirtualMachine with a host. The response depends only on the
 * verification state stored on the execution step.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Verifies the replica a Hyper-V replication made: starts it, waits for its integration services (and takes a
 * screenshot when the job asks for one), stores the outcome on the execution step and turns the replica off again,
 * so the next run continues it. The outcome never fails the replication: a replica that does not come up is
 * reported and the step is skipped.
 */
@Component(ReplicationVmVerification.BEAN_NAME)
@Scope("prototype")
public class ReplicationVmVerification extends AbstractVmVerificationAction {

    public static final String BEAN_NAME = "HypervReplicationVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        JobExecutionStep step = context.getJobExecutionStep();
        try {
            Job job = gr.reattach(context.getJob());
            JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();
            // Unlike the backup variant, the switch here is the verification type in the job
            // options; a null type counts as NONE.
            if (context.isSkipVmVerification() || type == null || type == JobOptions.VM_VERIFICATION_TYPE.NONE) {
                markVerificationSkipped(step);
                return RunJobObjectActionResponse.skipped();
            }
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The source object's target vid names the replica VM in the inventory.
            String targetVid = gr.reattach(context.getSourceObject()).getTargetVid();
            Pair<Msvm_ComputerSystem, HypervService> replica = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Returning null means there is nothing to verify. A target that resolves to
                    // no object, to something other than a VirtualMachine, or to a VM without a
                    // host yields null, which is handled below as a skip rather than a failure.
                    if (!(InventoryUtils.get(gr, targetVid) instanceof VirtualMachine vm) || vm.getHost() == null) {
                        return null;
                    }
                    HypervService hypervService = HypervUtils.createHypervService(gr, vm.getHost());
                    return (T) new ImmutablePair<>(HypervUtils.createVm(vm.getUuid(), hypervService), hypervService);
                }
            });
            if (replica == null) {
                markVerificationSkipped(step);
                return RunJobObjectActionResponse.skipped("no replica to verify");
            }
            Msvm_ComputerSystem vm = replica.getOne();
            // Power-on is requested before the try, so if that request throws, no power-off is
            // sent.
            vm.requestStateChange(Msvm_ComputerSystem.ENABLED_STATE_ENABLED);
            try {
                runVmVerification(job, request.getJobObjectRunListener(), context.getSrcInfo(), step, vm, replica.getTwo());
            } finally {
                // In finally, so the replica is turned off even when verification throws. An
                // exception from this call replaces the verification's exception and reaches the
                // catch.
                vm.requestStateChange(Msvm_ComputerSystem.ENABLED_STATE_DISABLED);
            }
        } catch (Throwable t) {
            // Errors are logged and recorded on the step as a failed verification, but they do not
            // fail the replication.
            alerter.error(t);
            markVerificationFailed(step);
        }
        // Anything but SUCCEEDED on the reattached step, failed included, returns skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        // Relative run weight, the same as the backup verification.
        return 5;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
