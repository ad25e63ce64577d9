package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the steps run for one item of a site recovery action: the job alerter, the resolver, the
 * stop listener the item runner hands over, and the helpers that tell a failed or test run apart.
 */
public abstract class AbstractActionItemRunAction implements ActionItemRun {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    private volatile StopListener stopListener;

    @Override
    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    @Override
    public StopListener getStopListener() {
        return stopListener;
    }

    /**
     * Whether a main step of the item failed or was stopped.
     */
    protected boolean isRunActionFailed(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext() != null && !request.getActionItemContext().isSuccess();
    }

    protected boolean isTestModeOrRunActionFailed(RunSiteRecoveryActionItemRequest request) {
        return request.isTestMode() || isRunActionFailed(request);
    }

    /**
     * The cleanup info of a site recovery test run, created on first use.
     */
    protected SiteRecoveryTestCleanupInfo getTestCleanupInfo(RunSiteRecoveryActionItemRequest request) {
        JobRunContext context = request.getJobRunContext();
        synchronized (context) {
            if (context.getSiteRecoveryTestCleanupInfo() == null) {
                context.setSiteRecoveryTestCleanupInfo(new SiteRecoveryTestCleanupInfo());
            }
            return context.getSiteRecoveryTestCleanupInfo();
        }
    }
}
