package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

/**
 * After the data copy of a VM, truncates the application logs in its guest when the job asks for it (mode other than
 * NONE) and the job object has truncation on. It runs after a copy that succeeded, so both ALWAYS and JOB_SUCCESS
 * truncate here; ALWAYS truncates also after a main run that failed before reaching it (its cleanup). The truncation
 * is an extra of the backup: a failed or impossible one is reported and the job object still succeeds.
 */
public abstract class AbstractTruncateLogs extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    private boolean mainRunStarted;

    protected abstract JobOptions.LOG_TRUNCATION_MODE getMode(JobOptions options);

    protected abstract boolean isEnabled(SourceObject sourceObject);

    protected abstract String getCredentialVid(SourceObject sourceObject);

    /**
     * @return whether the logs were truncated
     */
    protected abstract boolean truncate(Identifiable vm, Identifiable credential, ProgressListener pl, JobObjectRunContext context) throws Exception;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        mainRunStarted = true;
        return run(request, false);
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        return mainRunStarted || request.getContext().isStopped() ? RunJobObjectActionResponse.skipped() : run(request, true);
    }

    @Override
    public MODE getCleanupMode() {
        return MODE.ALWAYS;
    }

    private RunJobObjectActionResponse run(RunJobObjectActionRequest request, boolean mainRunFailed) {
        try {
            JobObjectRunContext context = request.getContext();
            JobOptions options = context.getJob().getJobOptions();
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            JobOptions.LOG_TRUNCATION_MODE mode = options == null ? null : getMode(options);
            if (mode == null || mode == JobOptions.LOG_TRUNCATION_MODE.NONE || (mainRunFailed && mode != JobOptions.LOG_TRUNCATION_MODE.ALWAYS)
                    || !isEnabled(sourceObject)) {
                return RunJobObjectActionResponse.skipped();
            }
            Identifiable vm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            Identifiable credential = getCredentialVid(sourceObject) == null ? null : InventoryUtils.get(gr, getCredentialVid(sourceObject));
            if (vm == null || credential == null) {
                return RunJobObjectActionResponse.skipped("no " + (vm == null ? "source VM" : "guest credential") + " for log truncation");
            }
            boolean truncated = truncate(vm, credential, request.getJobObjectRunListener().getProgressListener(), context);
            return truncated ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped("log truncation failed");
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(t);
        }
    }
}
