/*
 * Builds the top-level action plan for a VMware real-time failover and registers it with the job
 * runner service through registerAction under VMWARE_REAL_TIME_FAILOVER. getActions loads the job
 * execution and uses its test-recovery flag to choose a plan of named actions, returned as a main
 * list and a post list. Actions used in both lists are kept in variables so that one instance
 * serves both phases.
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

@Component(SiteRecoveryRealtimeReplicaFailoverActionRunStrategy.BEAN_NAME)
public class SiteRecoveryRealtimeReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

    /**
     * Loads the JobExecution that decides between the test and non-test plans.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Registers the container's bean, found by the inherited beanName and cast to
     * SiteRecoveryActionRunStrategy. A bean of another type makes the cast throw
     * ClassCastException.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER,
            (SiteRecoveryActionRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        // All four are created before the branch. In the non-test path, createIsolatedNetwork and
        // refreshInaccessibleTransporter are placed in neither list.
        ActionRun runSiteRecoveryRealtimeActionItems = create("RunSiteRecoveryRealtimeActionItems");
        ActionRun manageFailoverTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
        ActionRun createIsolatedNetwork = create("SiteRecoveryVmwareCreateIsolatedNetwork");
        ActionRun refreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");

        // A null from this lookup would throw NullPointerException on the flag check below.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        if (jobExecution.isTestSiteRecovery()) {
            // Test plan, 4 main actions ending with the real-time item run. The post list reuses
            // the load and isolated-network instances, so both must implement the main and post
            // interfaces. For example, manageFailoverTransporterLoad is first in each list.
            return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl((SupportsMainSiteRecoveryActionRun)manageFailoverTransporterLoad,
                (SupportsMainSiteRecoveryActionRun)refreshInaccessibleTransporter,
                (SupportsMainSiteRecoveryActionRun)createIsolatedNetwork,
                (SupportsMainSiteRecoveryActionRun)runSiteRecoveryRealtimeActionItems),
                CollectionUtils.arl((SupportsPostSiteRecoveryActionRun)manageFailoverTransporterLoad,
                    (SupportsPostSiteRecoveryActionRun)createIsolatedNetwork));
        } else {
            // Created only in this branch, so the test plan never includes stopping related
            // real-time replication jobs. Here it heads the main list.
            ActionRun runSiteRecoveryStopRelatedReplication = create("SiteRecoveryStopRelatedRealtimeReplicationJobsAction");

            // Non-test plan with 3 main actions and no isolated network. The post list holds just
            // the transporter-load action.
            return new GetSiteRecoveryActionActionsResponse(CollectionUtils.arl(
                (SupportsMainSiteRecoveryActionRun)runSiteRecoveryStopRelatedReplication,
                (SupportsMainSiteRecoveryActionRun)manageFailoverTransporterLoad,
                (SupportsMainSiteRecoveryActionRun)runSiteRecoveryRealtimeActionItems),
                CollectionUtils.arl((SupportsPostSiteRecoveryActionRun)manageFailoverTransporterLoad));
        }
    }

    public static final String BEAN_NAME = "SiteRecoveryRealtimeReplicaFailoverActionRunStrategy";

}
