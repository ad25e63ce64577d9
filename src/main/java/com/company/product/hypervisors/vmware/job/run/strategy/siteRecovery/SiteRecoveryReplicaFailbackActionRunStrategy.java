/*
 * Builds the top-level action plan for a VMware failback and registers it with the job runner
 * service through registerAction under VMWARE_FAILBACK. getActions loads the job execution and,
 * depending on its test-recovery flag, returns a main list and a post list of named actions. The
 * transporter-load action and, in the test plan, the isolated-network action are created once and
 * appear in both lists.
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

/**
 * Registered under BEAN_NAME, which differs from the class's simple name.
 */
@Component(SiteRecoveryReplicaFailbackActionRunStrategy.BEAN_NAME)
public class SiteRecoveryReplicaFailbackActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    /**
     * Loads the JobExecution whose flag picks the plan.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Registers the bean fetched by the inherited beanName, cast to SiteRecoveryActionRunStrategy.
     * A bean of another type throws ClassCastException.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.VMWARE_FAILBACK,
            (SiteRecoveryActionRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        // These three are created before the branch, and createIsolatedNetwork is used only by the
        // test plan. Reused objects placed in the post list must also implement
        // SupportsPostSiteRecoveryActionRun.
        ActionRun manageFailbackTransporterLoad = create("SiteRecoveryManageFailbackTransporterLoad");
        ActionRun createIsolatedNetwork = create("SiteRecoveryVmwareCreateIsolatedNetwork");
        ActionRun refreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");

        // A null here would throw NullPointerException on the flag check.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        if (jobExecution.isTestSiteRecovery()) {
            // Test plan, 5 main actions: transporter load, inaccessible-transporter refresh,
            // availability detection and isolated network, with the item run last. The post list
            // reuses the load and network objects.
            return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl((SupportsMainSiteRecoveryActionRun)manageFailbackTransporterLoad,
                (SupportsMainSiteRecoveryActionRun)refreshInaccessibleTransporter,
                (SupportsMainSiteRecoveryActionRun)create("SiteRecoveryVmwareFailbackDetectTransporterAvailability"),
                (SupportsMainSiteRecoveryActionRun)createIsolatedNetwork,
                (SupportsMainSiteRecoveryActionRun)create("RunSiteRecoveryActionItems")),
                CollectionUtils.arl((SupportsPostSiteRecoveryActionRun)manageFailbackTransporterLoad,
                (SupportsPostSiteRecoveryActionRun)createIsolatedNetwork));
        } else {
            // Non-test plan, 4 main actions: the test plan without the isolated network. The post
            // list holds just the transporter-load action.
            return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(
                (SupportsMainSiteRecoveryActionRun)manageFailbackTransporterLoad,
                (SupportsMainSiteRecoveryActionRun)refreshInaccessibleTransporter,
                (SupportsMainSiteRecoveryActionRun)create("SiteRecoveryVmwareFailbackDetectTransporterAvailability"),
                (SupportsMainSiteRecoveryActionRun)create("RunSiteRecoveryActionItems")),
                CollectionUtils.arl((SupportsPostSiteRecoveryActionRun)manageFailbackTransporterLoad));
        }
    }

    public static final String BEAN_NAME = "SiteRecoveryVmwareReplicaFailbackActionRunStrategy";

}
