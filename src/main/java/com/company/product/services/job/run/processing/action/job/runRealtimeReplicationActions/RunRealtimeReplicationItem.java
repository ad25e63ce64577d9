/*
 * Holds what a realtime replication runner needs for one job object: step metadata, the object run
 * context, the shared runner counter, the job and object action requests, and the current state
 * with an optional reason and run strategy. RunRealtimeReplicationActions fills it through chained
 * setters and hands it to the runner before starting it. Beyond isFailed, the class holds no
 * logic.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.utils.RunnerThreadManager;

public class RunRealtimeReplicationItem {
    /**
     * Set by execute to CHECK_REPLICA, REAL_TIME_REPLICATION or FAILED before the runner starts;
     * null until set.
     */
    private RunRealtimeReplicationItem.STATE state;
    private ExecutionStepMetadata executionStepMetadata;
    private JobObjectRunContext jobObjectRunContext;
    /**
     * The action's own counter object, so removing a runner through it is what execute's
     * waitForRunners observes.
     */
    private RunnerThreadManager runnerThreadManager;
    private RunJobActionRequest runJobActionRequest;
    /**
     * Neither reason nor jobObjectRunStrategy is set when execute builds the item, so both start
     * as null.
     */
    private String reason;
    private RunJobObjectActionRequest runJobObjectActionRequest;
    private JobObjectRunStrategy jobObjectRunStrategy;

    /**
     * Replication phases together with the FAILED and FINISH values; only FAILED has a helper,
     * isFailed.
     */
    public static enum STATE {
        CHECK_REPLICA, INITIAL_PHASE, SYNC_PHASE, REAL_TIME_REPLICATION, STOP_DATA_CAPTURE, FAILED, FINISH;
    }

    public static enum ACTION_RESULT {SUCCEEDED, FAILED, STOPPED}

    public RunRealtimeReplicationItem.STATE getState() {
        return this.state;
    }

    /**
     * Each setter returns this, so the whole item can be built in one chained expression, as
     * execute does.
     */
    public RunRealtimeReplicationItem setState(final RunRealtimeReplicationItem.STATE state) {
        this.state = state;
        return this;
    }

    public ExecutionStepMetadata getExecutionStepMetadata() {
        return this.executionStepMetadata;
    }

    public RunRealtimeReplicationItem setExecutionStepMetadata(final ExecutionStepMetadata executionStepMetadata) {
        this.executionStepMetadata = executionStepMetadata;
        return this;
    }

    public JobObjectRunContext getJobObjectRunContext() {
        return this.jobObjectRunContext;
    }

    public RunRealtimeReplicationItem setJobObjectRunContext(final JobObjectRunContext jobObjectRunContext) {
        this.jobObjectRunContext = jobObjectRunContext;
        return this;
    }

    public RunnerThreadManager getRunnerThreadManager() {
        return this.runnerThreadManager;
    }

    public RunRealtimeReplicationItem setRunnerThreadManager(final RunnerThreadManager runnerThreadManager) {
        this.runnerThreadManager = runnerThreadManager;
        return this;
    }

    public RunJobActionRequest getRunJobActionRequest() {
        return this.runJobActionRequest;
    }

    public RunRealtimeReplicationItem setRunJobActionRequest(final RunJobActionRequest runJobActionRequest) {
        this.runJobActionRequest = runJobActionRequest;
        return this;
    }

    public String getReason() {
        return this.reason;
    }

    public RunRealtimeReplicationItem setReason(final String reason) {
        this.reason = reason;
        return this;
    }

    public RunJobObjectActionRequest getRunJobObjectActionRequest() {
        return this.runJobObjectActionRequest;
    }

    public RunRealtimeReplicationItem setRunJobObjectActionRequest(final RunJobObjectActionRequest runJobObjectActionRequest) {
        this.runJobObjectActionRequest = runJobObjectActionRequest;
        return this;
    }

    public JobObjectRunStrategy getJobObjectRunStrategy() {
        return this.jobObjectRunStrategy;
    }

    public RunRealtimeReplicationItem setJobObjectRunStrategy(final JobObjectRunStrategy jobObjectRunStrategy) {
        this.jobObjectRunStrategy = jobObjectRunStrategy;
        return this;
    }

    /**
     * Returns a boxed Boolean that is never null; a state not yet set counts as not failed.
     */
    public Boolean isFailed() {
        return this.state == STATE.FAILED;
    }
}
