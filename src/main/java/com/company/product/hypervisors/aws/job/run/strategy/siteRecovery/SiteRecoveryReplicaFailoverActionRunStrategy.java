/*
 * Supplies the action-level plan for AWS failover: a single main step created by the name
 * RunSiteRecoveryActionItems, and no post steps. init registers this bean through registerAction
 * under AWS_FAILOVER, the same type that the failover item strategy registers through register.
 */
package com.company.product.hypervisors.aws.job.run.strategy.siteRecovery;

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

@Component("SiteRecoveryAwsReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    @PostConstruct
    private void init() {
	// The factory's instance is registered instead of this, so a container proxy, if any, is what
	// the runner holds. The cast fails at startup unless the bean implements
	// SiteRecoveryActionRunStrategy.
	jobRunnerService.registerAction(SiteRecoveryAction.TYPE.AWS_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
	// The zero-length array passes arl no elements, leaving the post list with no entries.
	return new GetSiteRecoveryActionActionsResponse(
	    CollectionUtils.arl((SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")),
	    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
    }
}
