package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;

/**
 * Builds the per-job-object workflow of one (job type, hypervisor type) pair.
 */
public interface JobObjectRunStrategy {

    /**
     * Result of a job or job object action.
     */
    enum ACTION_RESULT {
        OK,
        SKIPPED,
        /** the action asks to skip the rest of the main run of the job object */
        SKIP_RUN,
        FAILED,
        FAILED_CRITICALLY,
        STOPPED,
        /** the action waits for something (e.g. transporter load) and is run again */
        WAITING
    }

    /**
     * Kind of workflow asked of the strategy.
     */
    enum ACTION_TYPE {
        RUN,
        INSTALL,
        UPDATE,
        REMOVE
    }

    GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context);

    /**
     * Whether the workflow copies data, so that data copy statistics are kept for its steps.
     */
    default boolean hasDataCopy() {
        return true;
    }

    /**
     * Called when a job object is not processed in this run (its step ends skipped, failed or
     * stopped before any action ran).
     */
    default void onProcessingSkipped(JobRunContext jobRunContext, String jobObjectVid, SourceObjectInfo srcInfo, JobExecutionStep.STATE newStepState) {
    }

    /**
     * Whether an action that answered WAITING is run again for the job object.
     */
    default Boolean shouldRetryOnWaitingResponse(JobObjectRunContext jobObjectRunContext) {
        return false;
    }
}
