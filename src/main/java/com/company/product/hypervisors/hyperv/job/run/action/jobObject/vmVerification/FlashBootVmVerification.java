/*
 * Runs VM verification for flash-boot jobs on backup-object sources. run reattaches the job and
 * source object and checks both types. It then resolves the target VM and a Hyper-V service from
 * the source's target VID and hands them to the inherited runVmVerification. Any throwable inside
 * that sequence is reported through the alerter and marks the step FAILED. The response is then
 * derived by rereading the step's state. The progress listener captured during run is kept in a
 * field so post can stop it when the job is discarded. Prototype scope gives each Spring lookup
 * its own instance and therefore its own listener.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FlashBootVmVerification extends AbstractVmVerificationAction {

    public static final String BEAN_NAME = "HypervFlashBootVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.FLASH_BOOT);

    private static final Set<HasTypeId> SUPPORTED_JO_TYPE =
            CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Set by run and read by post; it stays null if run failed before reaching the assignment, and
     * post then does nothing.
     */
    private ProgressListener progressListener;

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {

        JobObjectRunContext jobObjectRunContext = request.getContext();
        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        try {
            Job job = gr.reattach(jobObjectRunContext.getJob());
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // A throwable from either type check lands in the catch below, so an unsupported job
            // or source ends as a FAILED step.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            Pair<Msvm_ComputerSystem, HypervService> info
                    = resolveScreenshotTarget(sourceObject.getTargetVid());
            // Captured before verification starts so that a DISCARD arriving while
            // runVmVerification waits can stop this listener.
            progressListener = request.getJobObjectRunListener().getProgressListener();
            runVmVerification(job, request.getJobObjectRunListener(),  srcInfo,
                    step, info.getOne(), info.getTwo());

        } catch (Throwable t) {

            // The throwable is reported and swallowed here; the response below is still built from
            // the step state.
            alerter.error(t);
            markVerificationFailed(step);
        }
        // The step is reattached to read its stored state. Only SUCCEEDED yields succeeded;
        // FAILED, STOPPED or any other state yields skipped, never a failed response.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())?
                RunJobObjectActionResponse.succeeded(): RunJobObjectActionResponse.skipped();
    }

    /**
     * Inside a read closure, looks up the VM by target VID, builds a Hyper-V service for its host
     * and the Msvm_ComputerSystem object for its UUID. It returns them as a pair: one is the VM
     * and two is the service, matching how run unpacks them.
     */
    private Pair<Msvm_ComputerSystem, HypervService> resolveScreenshotTarget(final String targetVid) throws Exception {
        return (Pair)gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine vm = InventoryUtils.get(gr, targetVid);
                HypervHost targetLu = vm.getHost();
                HypervService hypervService = HypervUtils.createHypervService(gr, targetLu);
                Msvm_ComputerSystem hypervVm= HypervUtils.createVm(vm.getUuid(), hypervService);
                return (T)new ImmutablePair(hypervVm, hypervService);
            }
        });
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 5;
    }

    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
        // Only DISCARD stops progress; the null check covers post arriving before run set the
        // listener.
        if(message == CommonConstants.JOB_MESSAGE.DISCARD && progressListener != null) {
             progressListener.stop();
        }
    }

}
