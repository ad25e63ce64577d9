package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

/**
 * The execution step planned for one job object: the step id, the source item, what the run does
 * with it and its position in the processing order.
 */
public class ExecutionStepMetadata {

    /**
     * RUN processes the object, SKIP marks its step skipped, FAIL marks its step failed without
     * processing it.
     */
    public enum RUN_TYPE {
        RUN,
        SKIP,
        FAIL
    }

    private final Long executionStepId;
    private final SourceObjectInfo srcInfo;
    private volatile RUN_TYPE runType;
    private final int priority;

    public ExecutionStepMetadata(Long executionStepId, SourceObjectInfo srcInfo, RUN_TYPE runType, int priority) {
        this.executionStepId = executionStepId;
        this.srcInfo = srcInfo;
        this.runType = runType;
        this.priority = priority;
    }

    public Long getExecutionStepId() {
        return executionStepId;
    }

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    public ExecutionStepMetadata setRunType(RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
