/*
 * Supplies one workflow for both the RUN_JOB and STOP_JOB site recovery actions. It registers
 * under both types once the bean is initialized. Each getActions call returns a main-run list with
 * a single SiteRecoveryRunStopJobs action and an empty post-run list, whatever the context.
 */
package com.company.product.services.job.run.processing.strategy.siteRecovery;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Action-level strategy of the RUN_JOB and STOP_JOB actions, for every hypervisor: one step runs
 * or stops the action's jobs.
 */
@Component("SiteRecoveryRunStopJobActionRunStrategy")
public class SiteRecoveryRunStopJobActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    @PostConstruct
    private void init() {
        // One lookup serves both registrations, so both types map to the same object: the one the
        // bean factory holds under this bean's name, not this itself.
        SiteRecoveryActionRunStrategy self = (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName);
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.RUN_JOB, self);
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.STOP_JOB, self);
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        // Building fails with ClassCastException if SiteRecoveryRunStopJobs does not implement
        // SupportsMainSiteRecoveryActionRun. The empty array means this strategy adds no post-run
        // step.
        return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                (SupportsMainSiteRecoveryActionRun) create("SiteRecoveryRunStopJobs")}),
                CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
    }
}
