/*
 * Runs a named job step bean as an action-level site recovery step and maps the step's result onto
 * a site recovery response. The step is looked up in the bean factory on the first run, given an
 * activity, and cached. Subclasses with a post run use getCreatedStep to reach that same instance.
 * Any throwable during the run becomes a failed response that allows a retry.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the action-level site recovery steps that run, for the site recovery job run, the job
 * step a job run workflow uses for the same work (named by {@link #getJobStepName()}), created
 * as its prototype bean.
 */
public abstract class AbstractJobStepRun extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    /**
     * Used to look up the job step by the name getJobStepName returns.
     */
    @Autowired
    private BeanFactory beanFactory;

    /**
     * The job step of this instance, created on the first call.
     */
    private volatile JobAction step;

    /**
     * The bean name of the job step that does this step's work.
     */
    protected abstract String getJobStepName();

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            JobAction action = getStep(request);
            if (action == null) {
                alerter.info("site recovery step " + getClass().getSimpleName() + ": the job step " + getJobStepName() + " is not available");
                return RunSiteRecoveryActionResponse.failed((Object) ("The step " + getJobStepName() + " is not available."));
            }
            if (!(action instanceof SupportsMainRun mainRun)) {
                return RunSiteRecoveryActionResponse.succeeded();
            }
            return toActionResponse(mainRun.run(toJobRequest(request)));
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t).setCanRetry(true);
        }
    }

    protected JobAction getStep(RunSiteRecoveryActionRequest request) {
        // Created only once per instance. Later calls return the cached step, even if a later
        // request carries a different activity.
        if (step == null) {
            // Checking first avoids the exception getBean would throw for an unknown name; callers
            // treat null as "not available".
            if (!beanFactory.containsBean(getJobStepName())) {
                return null;
            }
            JobAction created = (JobAction) beanFactory.getBean(getJobStepName());
            // The activity comes from the action run context when it has one; otherwise the step
            // runs under SITE_RECOVERY.
            EventConstants.ACTIVITY activity = request.getActionRunContext() == null ? null : request.getActionRunContext().getActivity();
            created.setActivity(activity != null ? activity : EventConstants.ACTIVITY.SITE_RECOVERY);
            step = created;
        }
        return step;
    }

    /**
     * Returns the step without creating it. The result is null when run never created it, so a
     * post run acts only on the instance the main run used.
     */
    protected JobAction getCreatedStep() {
        return step;
    }

    protected RunJobActionRequest toJobRequest(RunSiteRecoveryActionRequest request) {
        JobRunContext context = request.getJobRunContext();
        // A null job run context gives the listener a null job execution id instead of failing.
        return new RunJobActionRequest()
                .setContext(context)
                .setJobRunListener(new JobRunListener(context == null ? null : context.getJobExecutionId(), null));
    }

    /**
     * A null result fails the action. OK, SKIPPED and SKIP_RUN all count as success. WAITING
     * becomes a retryable failure, and FAILED_CRITICALLY a failure without a retry flag. Any other
     * result keeps the response's own canRetry flag.
     */
    protected static RunSiteRecoveryActionResponse toActionResponse(RunJobActionResponse response) {
        Object reason = response.getReason();
        if (response.getResult() == null) {
            return RunSiteRecoveryActionResponse.failed(reason);
        }
        switch (response.getResult()) {
            case OK:
            case SKIPPED:
            case SKIP_RUN:
                return RunSiteRecoveryActionResponse.succeeded();
            case STOPPED:
                return RunSiteRecoveryActionResponse.stopped();
            case WAITING:
                return RunSiteRecoveryActionResponse.failed(reason).setCanRetry(true);
            case FAILED_CRITICALLY:
                return RunSiteRecoveryActionResponse.failed(reason);
            default:
                return RunSiteRecoveryActionResponse.failed(reason).setCanRetry(response.getCanRetry());
        }
    }
}
