package com.company.product.services.job.run.processing.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflow of one job object: main-run actions in order and post-run actions in order. The
 * main-run actions that also clean up after the main run are found among the main-run actions.
 */
public class GetJobObjectActionsResponse {

    private final List<SupportsMainJoRun> mainRunActions;
    private final List<SupportsPostJoRun> postRunActions;
    /** Activity reported for the job object when the workflow runs no action. */
    private EventConstants.ACTIVITY defaultActivity;
    /** Result of the job object when the workflow runs no action; null means success. */
    private JobObjectRunStrategy.ACTION_RESULT defaultActionResult;

    public GetJobObjectActionsResponse(List<? extends SupportsMainJoRun> mainRunActions, List<? extends SupportsPostJoRun> postRunActions) {
        // Copied into lists of their own: strategies add to the post-run list after building it.
        this.mainRunActions = mainRunActions == null ? new ArrayList<>() : new ArrayList<>(mainRunActions);
        this.postRunActions = postRunActions == null ? new ArrayList<>() : new ArrayList<>(postRunActions);
    }

    public List<SupportsMainJoRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostJoRun> getPostRunActions() {
        return postRunActions;
    }

    public EventConstants.ACTIVITY getDefaultActivity() {
        return defaultActivity;
    }

    public GetJobObjectActionsResponse setDefaultActivity(EventConstants.ACTIVITY defaultActivity) {
        this.defaultActivity = defaultActivity;
        return this;
    }

    public JobObjectRunStrategy.ACTION_RESULT getDefaultActionResult() {
        return defaultActionResult;
    }

    public GetJobObjectActionsResponse setDefaultActionResult(JobObjectRunStrategy.ACTION_RESULT defaultActionResult) {
        this.defaultActionResult = defaultActionResult;
        return this;
    }

    /**
     * The main-run actions that clean up after the main run, in reverse order of the main run.
     */
    public List<SupportsCleanupJoRun> getCleanupActions() {
        List<SupportsCleanupJoRun> result = new ArrayList<>();
        for (SupportsMainJoRun action : mainRunActions) {
            if (action instanceof SupportsCleanupJoRun cleanup) {
                result.add(0, cleanup);
            }
        }
        return result;
    }
}
