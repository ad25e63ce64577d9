/*
 * Verifies the VM a flash boot job starts from a backup object. The run checks the job and source
 * types, loads the VM at the source object's target vid, and polls until it is running. It then
 * waits the configured delay and calls verifyVm, with the VM itself as the source info. The
 * progress listener is kept in a field so post can stop a verification that is still running when
 * the job is discarded. Any throwable marks FAILED, and the response is succeeded only when the
 * stored state reads SUCCEEDED.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope("prototype")
public class FlashBootVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ProxmoxFlashBootVmVerification";

    /**
     * assertSupportedJob accepts only flash boot jobs, and assertSupportedSourceType below accepts
     * only backup-object sources.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    private VirtualMachineService virtualMachineService;
    /**
     * Set in run and read in post. Prototype scope gives each lookup of this bean its own
     * instance, so the field is not shared across job objects.
     */
    private ProgressListener progressListener;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep jobExecutionStep = jobObjectRunContext.getJobExecutionStep();
        // The job is used as the context holds it, while the source object below is reattached
        // before use.
        Job job = jobObjectRunContext.getJob();

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            this.progressListener = request.getJobObjectRunListener().getProgressListener();
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            // The host comes from the VM, not from the job options as it does for backup
            // verification.
            ProxmoxHost host = gr.reattach(vm.getHost());

            // The check comes before each sleep, so an already running VM does not wait. At most
            // 60 sleeps of 5 s give about 300 s, and a VM still not running after that goes on to
            // verifyVm, whose tools check then reports the result.
            int i = 0;
            for (; !virtualMachineService.isRunning(vm) && i < 60; i++) {
                Thread.sleep(5_000L);
            }

            Integer vmVerificationDelay = job.getJobOptions().getVmVerificationDelay();
            // The delay is in seconds, so a value of 10 sleeps 10,000 ms. A null or non-positive
            // value skips the wait.
            if (null != vmVerificationDelay && vmVerificationDelay > 0) {
                Thread.sleep(vmVerificationDelay * 1000);
            }

            verifyVm(host, vm.getVmId(), vm, jobExecutionStep, request.getJobObjectRunListener().getProgressListener());
        } catch (Throwable e) {
            alerter.error(e);
            markVerificationFailed(jobExecutionStep);
        }
        // The reattached step shows what verifyVm stored. Anything but SUCCEEDED, including
        // FAILED, gives a skipped response.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(jobExecutionStep).getVerificationState()) ?
                RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext context) {
        return 5;
    }

    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
        // Only a discard stops the listener. The null check covers a post that arrives before run
        // has stored the listener.
        if (message == CommonConstants.JOB_MESSAGE.DISCARD && this.progressListener != null) {
            this.progressListener.stop();
        }
    }
}
