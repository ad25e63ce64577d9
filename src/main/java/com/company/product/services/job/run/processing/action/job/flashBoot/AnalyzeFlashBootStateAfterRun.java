package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Reads the flash boot state after the job objects ran. In the main run: when at least one VM was
 * booted the VMs now run until they are discarded (RUNNING_VMS), else the boot failed (FAILED); a
 * discard request that came meanwhile is kept. In the post run the booted VMs are to be discarded:
 * the state turns to DISCARDING (a failed boot stays FAILED), so the second pass over the job
 * objects cleans them up instead of booting them again.
 */
@Component("AnalyzeFlashBootStateAfterRun")
@Scope("prototype")
public class AnalyzeFlashBootStateAfterRun extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            FlashBootJobState state = getState(context);
            if (state.getState() != FlashBootJobState.STATE.DISCARDING) {
                state.setState(hasRunningVm(context.getJob()) ? FlashBootJobState.STATE.RUNNING_VMS : FlashBootJobState.STATE.FAILED);
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        FlashBootJobState state = getState(request.getContext());
        if (state.getState() != FlashBootJobState.STATE.FAILED) {
            state.setState(FlashBootJobState.STATE.DISCARDING);
        }
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    private static FlashBootJobState getState(JobRunContext context) {
        FlashBootJobState state = context.getActionState(FlashBootJobState.class);
        if (state == null) {
            state = new FlashBootJobState(FlashBootJobState.STATE.STARTING);
            context.addActionState(state);
        }
        return state;
    }

    private boolean hasRunningVm(Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Job job = gr.reattach(initialJob);
                for (SourceObject sourceObject : jobService.getSourceObjects(job)) {
                    JobObjectRuntimeInfo info = sourceObject.getJobObjectRuntimeInfo();
                    if (info != null && info.getStatus() == JobObjectRuntimeInfo.STATUS.RUNNING_VM) {
                        return (T) Boolean.TRUE;
                    }
                }
                return (T) Boolean.FALSE;
            }
        });
    }
}
