package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Keeps the flash boot job running while its booted VMs run: the main run ends when the user
 * discards the VMs (the DISCARD message turns the state to DISCARDING) or stops the job; the post
 * run then discards the VMs. A boot that left no VM running does not wait.
 */
@Component("WaitForFlashBootStop")
@Scope("prototype")
public class WaitForFlashBootStop extends AbstractJobAction implements SupportsMainRun {

    static final long POLL_MILLIS = 1000;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            FlashBootJobState state = context.getActionState(FlashBootJobState.class);
            while (state != null && state.getState() == FlashBootJobState.STATE.RUNNING_VMS && !context.isStopped()) {
                synchronized (context.getSleepLock()) {
                    context.getSleepLock().wait(POLL_MILLIS);
                }
            }
            return context.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.succeeded();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RunJobActionResponse.stopped();
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
