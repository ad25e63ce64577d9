/*
 * Registers an action-level strategy for six machine start and stop types across three hypervisors
 * and gives each such action a single main step with no post steps. The type array is
 * package-private and is reused by the item-level strategy, so one edit here changes the types
 * registered at both levels.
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
 * Action-level strategy of the start/stop VM (instance) actions of every hypervisor: the action's
 * machines are processed one by one as its items.
 */
@Component("SiteRecoveryStartStopVmActionRunStrategy")
public class SiteRecoveryStartStopVmActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    /**
     * Three platforms, each with a start and a stop type, make six entries; the item strategy
     * loops over this same array, so a type added here is registered at both levels.
     */
    static final SiteRecoveryAction.TYPE[] TYPES = {
            SiteRecoveryAction.TYPE.VMWARE_START_VM, SiteRecoveryAction.TYPE.HYPERV_START_VM, SiteRecoveryAction.TYPE.AWS_START_INSTANCE,
            SiteRecoveryAction.TYPE.VMWARE_STOP_VM, SiteRecoveryAction.TYPE.HYPERV_STOP_VM, SiteRecoveryAction.TYPE.AWS_STOP_INSTANCE};

    @PostConstruct
    private void init() {
        // Looked up once by this component's bean name and reused for every type in the loop.
        SiteRecoveryActionRunStrategy self = (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName);
        for (SiteRecoveryAction.TYPE type : TYPES) {
            // Each type is registered separately, so all six map to the same instance.
            jobRunnerService.registerAction(type, self);
        }
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        // The single main step is named RunSiteRecoveryActionItems and is cast to the main-run
        // type; a name that create resolves to another type fails with ClassCastException, and the
        // post-step list is always empty.
        return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                (SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")}),
                CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
    }
}
