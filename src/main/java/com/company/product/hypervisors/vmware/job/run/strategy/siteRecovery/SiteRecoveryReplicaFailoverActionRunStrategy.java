/*
 * Builds the action-level step lists for a VMware failover site-recovery action, choosing among
 * three sets by the job execution's test and planned flags. Every set ends its main list with the
 * step that runs the action's items. The test and planned sets first handle transporter load,
 * inaccessible transporters and transporter availability. All five steps are created on each call
 * and shared by instance between main and post lists. init registers the bean under the VMware
 * failover type through registerAction, where the item-level strategy uses register.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryVmwareReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        // Fetches this strategy from the bean factory, so the container's object for beanName is
        // what gets registered; the cast fails at startup if it does not implement
        // SiteRecoveryActionRunStrategy.
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.VMWARE_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        // Last main step in every set, so it always runs after any transporter and network
        // preparation.
        ActionRun runSiteRecoveryActionItems = create("RunSiteRecoveryActionItems");

        ActionRun failoverManageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
        ActionRun vmwareFailoverDetectTransporterAvailability = create("SiteRecoveryVmwareFailoverDetectTransporterAvailability");
        ActionRun vmwareCreateIsolatedNetwork = create("SiteRecoveryVmwareCreateIsolatedNetwork");
        ActionRun refreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");

        // Test is checked before planned, so an execution with both flags gets the test set.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // A test run adds an isolated network before the items run. Its post list holds the
        // transporter-load and isolated-network steps, the same objects that ran in the main list.
        if (jobExecution.isTestSiteRecovery()) {
            return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                    (SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad,
                    (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
                    (SupportsMainSiteRecoveryActionRun) vmwareFailoverDetectTransporterAvailability,
                    (SupportsMainSiteRecoveryActionRun) vmwareCreateIsolatedNetwork,
                    (SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[]{
                            (SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad,
                            (SupportsPostSiteRecoveryActionRun) vmwareCreateIsolatedNetwork
                    }));
        }
        // Planned failover drops the isolated network; only the transporter-load step recurs as a
        // post step.
        if (jobExecution.isPlannedFailover()) {
            return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                    (SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad,
                    (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
                    (SupportsMainSiteRecoveryActionRun) vmwareFailoverDetectTransporterAvailability,
                    (SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[]{
                            (SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad
                    }));
        }
        // With neither flag set, the items run alone and the post list is empty, built from a
        // zero-length array.
        return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                (SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems}),
                CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
    }
}
