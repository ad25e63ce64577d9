/*
 * Builds the action-level step list for a Hyper-V failback, one level above the per-item steps,
 * again splitting test runs from real runs by the JobExecution test flag. init registers the bean
 * with the job runner through registerAction under HYPERV_FAILBACK. getActions then loads the
 * execution by the context's id and returns a main list and a post list. Steps that appear in both
 * lists are the same instances, created once at the top of getActions. In both branches the main
 * list ends with the RunSiteRecoveryActionItems step, after the transporter steps.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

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

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.utils.CollectionUtils.arl;

/**
 * Explicit Spring bean name; its pattern differs from the item strategy's name, so a lookup by
 * name must use this exact string.
 */
@Component("HyperVSiteRecoveryReplicaFailbackActionRunStrategy")
public class SiteRecoveryReplicaFailbackActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {
    /**
     * Loads the JobExecution in getActions; nothing else in the class uses it.
     */
    @Autowired
    private GenericResolver gr;

    //region Initialization
    @PostConstruct
    private void init() {
        // Uses registerAction rather than register, which the item strategy uses, so the same
        // HYPERV_FAILBACK type is registered with this action strategy through a different method.
        // The cast fails at startup if the looked-up bean does not implement
        // SiteRecoveryActionRunStrategy.
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.HYPERV_FAILBACK, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }
    //endregion


    //region SiteRecoveryActionRunStrategy
    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
        //region Action run
        ActionRun manageFailbackTransporterLoad = create("SiteRecoveryManageFailbackTransporterLoad");
        ActionRun createIsolatedNetwork = create("SiteRecoveryHypervCreateIsolatedNetwork");
        // The inaccessible-transporter refresh goes into the main list only, so the post phase
        // never runs it in either branch.
        ActionRun refreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");
        //endregion

        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // Test run: the isolated network step runs after the transporter refresh and before the
        // item steps. The same instance is also in the post list, next to the transporter load
        // step.
        if (jobExecution.isTestSiteRecovery()) {
            return
                    new GetSiteRecoveryActionActionsResponse(
                            arl(
                                    (SupportsMainSiteRecoveryActionRun) manageFailbackTransporterLoad,
                                    (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
                                    (SupportsMainSiteRecoveryActionRun) createIsolatedNetwork,
                                    (SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")
                            ),
                            arl(
                                    (SupportsPostSiteRecoveryActionRun) manageFailbackTransporterLoad,
                                    (SupportsPostSiteRecoveryActionRun) createIsolatedNetwork
                            )
                    );
        }

        // Real run: three main steps, with only the transporter load step repeated in the post
        // list.
        return
                new GetSiteRecoveryActionActionsResponse(
                        arl(
                                (SupportsMainSiteRecoveryActionRun) manageFailbackTransporterLoad,
                                (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
                                (SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")
                        ),
                        arl(
                                (SupportsPostSiteRecoveryActionRun) manageFailbackTransporterLoad
                        )
                );
    }
    //endregion
}
