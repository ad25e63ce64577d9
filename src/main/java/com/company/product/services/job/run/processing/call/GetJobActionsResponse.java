package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collections;
import java.util.List;

/**
 * The job-level workflow a strategy built: main-run actions in order, then post-run actions in
 * order. An action that does both is the same instance in both lists.
 */
public class GetJobActionsResponse {

    private final List<? extends SupportsMainRun> mainRunActions;
    private final List<? extends SupportsPostRun> postRunActions;

    public GetJobActionsResponse(List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions) {
        this.mainRunActions = mainRunActions == null ? Collections.emptyList() : mainRunActions;
        this.postRunActions = postRunActions == null ? Collections.emptyList() : postRunActions;
    }

    public List<? extends SupportsMainRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<? extends SupportsPostRun> getPostRunActions() {
        return postRunActions;
    }
}
