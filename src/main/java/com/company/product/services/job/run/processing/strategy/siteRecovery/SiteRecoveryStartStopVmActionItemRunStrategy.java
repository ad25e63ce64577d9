/*
 * Registers one item-level strategy for each start and stop machine type that the action-level
 * strategy lists, and gives the runner two main steps per item and no post steps. The type array
 * is shared with the action-level strategy, so both levels are registered for the same types.
 */
package com.company.product.services.job.run.processing.strategy.siteRecovery;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Item strategy of the start/stop VM (instance) actions of every hypervisor: the machine is
 * refreshed from its host, then powered on or off.
 */
@Component("SiteRecoveryStartStopVmActionItemRunStrategy")
public class SiteRecoveryStartStopVmActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    @PostConstruct
    private void init() {
        // Fetched once, before the loop, so every type maps to the same container-held instance.
        SiteRecoveryActionItemRunStrategy self = (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName);
        for (SiteRecoveryAction.TYPE type : SiteRecoveryStartStopVmActionRunStrategy.TYPES) {
            // Item strategies are registered with register, whereas the action-level strategy
            // registers these same types with registerAction.
            jobRunnerService.register(type, self);
        }
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        // The refresh step is listed ahead of the power-state step; each name goes through create
        // and is cast to the main item-run type, so a name yielding another type throws
        // ClassCastException here.
        return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[]{
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryChangeVmPowerState")}),
                CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[0]));
    }
}
