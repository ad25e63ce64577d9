package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;

/**
 * A workflow marker that sets the job progress to a fixed value (in hundredths of a percent) when
 * the runner reaches it. The runner recognises it by its class and re-weighs the rest of the
 * workflow from there. It does no work and has no weight of its own. Not a Spring bean: strategies
 * create it with set().
 */
public final class SetJobProgress implements SupportsMainRun, SupportsPostRun {

    private final int newProgress;
    private EventConstants.ACTIVITY activity;

    private SetJobProgress(int newProgress) {
        this.newProgress = newProgress;
    }

    /**
     * @param newProgress progress in hundredths of a percent, e.g. 10000 for 100%
     */
    public static SetJobProgress set(int newProgress) {
        return new SetJobProgress(newProgress);
    }

    public int getNewProgress() {
        return newProgress;
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    @Override
    public void setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    @Override
    public void configure(Object configuration) {
    }

    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
    }

    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
    }
}
