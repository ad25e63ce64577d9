/*
 * Picks the ordered actions that a Hyper-V failover site recovery job runs, in three variants
 * chosen by the job execution: test, planned and plain failover. At container start the bean
 * registers itself with the job runner under the Hyper-V failover action type. When the job runs,
 * getActions loads the execution, builds named action runs through the inherited create method,
 * and returns them as two lists. The main list runs during the recovery and the post list runs
 * afterwards, so the position of each entry sets when it runs.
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
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HyperVSiteRecoveryReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy
{
    @Autowired
    private GenericResolver gr;

    /**
     * Runs once after dependency injection, so jobRunnerService, beanFactory and beanName, which
     * are fields of the parent class, are already set. The bean is fetched by name so that the
     * object registered is the instance the container manages.
     */
    @PostConstruct
    private void init()
    {
        jobRunnerService.registerAction(SiteRecoveryAction.TYPE.HYPERV_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Each call builds fresh action runs and returns one response with a main list and a post
     * list. Every ActionRun is cast to the list's interface, so an action whose created object
     * does not implement that interface throws ClassCastException when the response is built.
     */
    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context)
    {
        // The execution is read by the id held in the context; its flags alone choose which of the
        // three variants is returned.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        ActionRun siteRecoveryActionItems = create("RunSiteRecoveryActionItems");
        ActionRun failoverManageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
        ActionRun createIsolatedNetwork = create("SiteRecoveryHypervCreateIsolatedNetwork");
        ActionRun refreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");

        // A test recovery uses all four actions. The main order is load management, refreshing
        // inaccessible transporters, creating the isolated network, and then the recovery items.
        // The post list runs load management and the isolated network action again.
        if (jobExecution.isTestSiteRecovery())
        {
            return new GetSiteRecoveryActionActionsResponse( //
                                                             CollectionUtils.<SupportsMainSiteRecoveryActionRun>arl( //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad, //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter, //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) createIsolatedNetwork, //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) siteRecoveryActionItems), //
                                                             CollectionUtils.<SupportsPostSiteRecoveryActionRun>arl( //
                                                                                                                     (SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad, //
                                                                                                                     (SupportsPostSiteRecoveryActionRun) createIsolatedNetwork)); //

        }
        else if (jobExecution.isPlannedFailover())
        {
            // A planned failover drops the isolated network. It runs load management and the
            // transporter refresh before the recovery items, and repeats only load management
            // afterwards.
            return new GetSiteRecoveryActionActionsResponse( //
                                                             CollectionUtils.<SupportsMainSiteRecoveryActionRun>arl( //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad, //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter, //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) siteRecoveryActionItems), //
                                                             CollectionUtils.<SupportsPostSiteRecoveryActionRun>arl( //
                                                                                                                     (SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad)); //

        }
        else // failover
        {
            // Any execution that is neither a test nor a planned failover runs only the recovery
            // items and has an empty post list.
            return new GetSiteRecoveryActionActionsResponse( //
                                                             CollectionUtils.<SupportsMainSiteRecoveryActionRun>arl( //
                                                                                                                     (SupportsMainSiteRecoveryActionRun) siteRecoveryActionItems), //
                                                             CollectionUtils.<SupportsPostSiteRecoveryActionRun>arl()); //
        }
    }
}
