package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

/**
 * One line of the processing log of a job object: which action ran in which phase, its result and
 * how many seconds it took.
 */
public class JobObjectProcessingLogEntry {

    public enum TYPE {
        MAIN_RUN,
        CLEANUP_RUN,
        POST_RUN
    }

    private final String action;
    private final TYPE type;
    private final JobObjectRunStrategy.ACTION_RESULT result;
    private final int secondsSpent;

    public JobObjectProcessingLogEntry(String action, TYPE type, JobObjectRunStrategy.ACTION_RESULT result, int secondsSpent) {
        this.action = action;
        this.type = type;
        this.result = result;
        this.secondsSpent = secondsSpent;
    }

    public String getAction() {
        return action;
    }

    public TYPE getType() {
        return type;
    }

    public JobObjectRunStrategy.ACTION_RESULT getResult() {
        return result;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }

    @Override
    public String toString() {
        return action + " " + type + " " + result + " " + secondsSpent + "s";
    }
}
