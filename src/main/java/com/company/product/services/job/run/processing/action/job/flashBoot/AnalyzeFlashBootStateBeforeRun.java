package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Opens the flash boot state of the run: the job objects boot their VMs (STARTING), unless a
 * discard request reached the job before it got here, which the state keeps.
 */
@Component("AnalyzeFlashBootStateBeforeRun")
@Scope("prototype")
public class AnalyzeFlashBootStateBeforeRun extends AbstractJobAction implements SupportsMainRun {

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        FlashBootJobState state = context.getActionState(FlashBootJobState.class);
        if (state == null) {
            context.addActionState(new FlashBootJobState(FlashBootJobState.STATE.STARTING));
        } else if (state.getState() != FlashBootJobState.STATE.DISCARDING) {
            state.setState(FlashBootJobState.STATE.STARTING);
        }
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
