/*
 * Supplies the workflow of the CHECK_CONDITION site recovery action. Once the bean is initialized
 * it registers with the job runner, and it returns a single main-run action,
 * SiteRecoveryCheckCondition, with no post-run actions. The context is not read, so every call
 * builds the same list shape.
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
 * Action-level strategy of the CHECK_CONDITION action, for every hypervisor: the action has no
 * objects, its one step evaluates the condition and says what follows.
 */
@Component("SiteRecoveryCheckConditionActionRunStrategy")
public class SiteRecoveryCheckConditionActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    @PostConstruct
    private void init() {
        // Registration uses the bean as the factory hands it out under its own name rather than
        // this, so any proxy around the strategy is what the runner calls.
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.CHECK_CONDITION, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        // A new list is built on each call from what create returns; the cast to
        // SupportsMainSiteRecoveryActionRun throws ClassCastException if that bean does not
        // implement it.
        return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                (SupportsMainSiteRecoveryActionRun) create("SiteRecoveryCheckCondition")}),
                CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
    }
}
