/*
 * Waits out a WAIT action's time in short sleeps, checking for a stop before each one. Before each
 * sleep it also reports the elapsed share as progress to the action's calculator and execution
 * record, when the request carries them. An action with no time to wait fails.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryWaitActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionExecutionRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of a WAIT action: waits the time its details give (minutes or hours), reporting the
 * action's progress as the time passes; a stop of the job run ends the wait as stopped.
 */
@Component("SiteRecoveryWait")
@Scope("prototype")
public class SiteRecoveryWait extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    /**
     * Longest single sleep, so a stop is noticed within about this long.
     */
    private static final long SLICE_MS = 1000;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        SiteRecoveryWaitActionDetails details = action.getSiteRecoveryWaitActionDetails();
        if (details == null || details.getTimeToWait() == null) {
            return RunSiteRecoveryActionResponse.failed((Object) ("The wait action " + action.getName() + " has no time to wait."));
        }
        // Any type other than HOUR, null included, counts as minutes: 2 hours give 7,200,000 ms
        // and 2 minutes give 120,000 ms.
        long unitMs = details.getTimeToWaitType() == SiteRecoveryWaitActionDetails.TIME_TO_WAIT_TYPE.HOUR ? 3_600_000L : 60_000L;
        long totalMs = details.getTimeToWait() * unitMs;
        alerter.info("site recovery action " + action.getName() + " waits " + details.getTimeToWait() + " " + details.getTimeToWaitType());
        long start = System.currentTimeMillis();
        // Elapsed is reread from the clock after each sleep, so the loop ends on real time, not on
        // a count of slices; a zero or negative total skips the loop and succeeds at once.
        for (long elapsed = 0; elapsed < totalMs; elapsed = System.currentTimeMillis() - start) {
            if (isStopped(request)) {
                return RunSiteRecoveryActionResponse.stopped();
            }
            // Share of the total scaled to PROGRESS_10000: with a 120,000 ms total, 30,000 ms
            // elapsed gives a quarter of PROGRESS_10000; the product is taken in long before
            // dividing.
            int progress = (int) (elapsed * CommonConstants.PROGRESS_10000 / totalMs);
            if (request.getProgressCalculator() != null) {
                request.getProgressCalculator().report(action.getId(), progress);
            }
            if (request.getSiteRecoveryActionExecution() != null) {
                siteRecoveryActionExecutionService.report(new ReportSiteRecoveryActionExecutionRequest()
                        .setSiteRecoveryActionExecution(request.getSiteRecoveryActionExecution()).setProgress(progress));
            }
            // The last slice is cut to the time left, so the wait does not run past the total by
            // up to a whole slice.
            Thread.sleep(Math.min(SLICE_MS, totalMs - elapsed));
        }
        return RunSiteRecoveryActionResponse.succeeded();
    }
}
