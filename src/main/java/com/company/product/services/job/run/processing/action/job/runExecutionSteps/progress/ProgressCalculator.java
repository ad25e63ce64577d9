package com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Combines the progress of the job objects (execution steps) of a run into the progress of the
 * run: the mean of the steps' progress, each 0..PROGRESS_10000.
 */
public class ProgressCalculator {

    private final Map<Long, Integer> progressByStep = new HashMap<>();
    private final ProgressHolder progressHolder = new ProgressHolder();

    public ProgressCalculator(Collection<ExecutionStepMetadata> steps) {
        for (ExecutionStepMetadata step : steps) {
            progressByStep.put(step.getExecutionStepId(), 0);
        }
    }

    /**
     * Records the progress of one step.
     *
     * @return the progress of the run, 0..PROGRESS_10000
     */
    public synchronized int reportJobObjectProgress(Long stepId, int progress) {
        progressByStep.put(stepId, Math.max(0, Math.min(CommonConstants.PROGRESS_10000, progress)));
        int overall = getProgress();
        progressHolder.setDelta(overall - progressHolder.getCurrentProgress()).setCurrentProgress(overall);
        return overall;
    }

    public synchronized int getProgress() {
        if (progressByStep.isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (int value : progressByStep.values()) {
            sum += value;
        }
        return (int) (sum / progressByStep.size());
    }
}
