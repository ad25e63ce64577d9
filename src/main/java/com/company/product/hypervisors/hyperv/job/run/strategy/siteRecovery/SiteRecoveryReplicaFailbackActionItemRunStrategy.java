/*
 * Supplies the ordered step list for one Hyper-V failback item, choosing between a test run and a
 * real run from the job execution's flags. At startup init registers this bean with the job runner
 * under the HYPERV_FAILBACK type. Later, getActions is called with a run context, loads the
 * JobExecution by id, and returns a response holding a main list of steps and a post list. The
 * data copy and the transporter select-and-lock steps are each built once and placed in both
 * lists, so the post phase is handed the very instances that ran in the main phase. The real-run
 * main list is the test list with three extra steps inserted, all other steps keeping their
 * relative order.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.utils.CollectionUtils.arl;

/**
 * Spring registers the component under this explicit name rather than one derived from the class
 * name.
 */
@Component("SiteRecoveryHypervReplicaFailbackActionItemRunStrategy")
public class SiteRecoveryReplicaFailbackActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {
    /**
     * Used only in getActions, to load the JobExecution whose test flag picks the step list.
     */
    @Autowired
    private GenericResolver gr;

    //region Initialization
    @PostConstruct
    private void init() {
        // Runs once after injection. It registers the instance the bean factory holds under
        // beanName, which may be a container proxy, rather than this, so the runner calls through
        // whatever wrapping Spring applied. The cast fails with ClassCastException at startup if
        // that bean does not implement SiteRecoveryActionItemRunStrategy.
        jobRunnerService.register(SiteRecoveryAction.TYPE.HYPERV_FAILBACK, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }
    //endregion


    //region SiteRecoveryActionItemRunStrategy
    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        //region Site recovery action item run
        ActionItemRun failbackDataCopy = create("SiteRecoveryHypervFailbackReplicationDataCopy");
        // Both shared steps are created before the branch so that one instance of each serves the
        // main and post lists below. Creating them inline in each list would hand the post phase
        // different objects from the ones that ran.
        ActionItemRun selectAndLockTransporters = create("SiteRecoveryHypervActionObjectSelectAndLockTransporters");
        //endregion

        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // Only the test flag picks the branch; every other execution falls through to the full
        // failback list. Each create result is cast to the Supports interface of the list it goes
        // into, so a step lacking that interface fails with ClassCastException when getActions
        // runs, not at startup.
        if (jobExecution.isTestSiteRecovery()) {
            // Test run: 15 main steps ending in SiteRecoverySetNormalReplicationState, with a
            // single data copy and no replica power-off or replication-job reconfiguration. The
            // post list repeats the transporter lock and data copy instances.
            return
                    new GetSiteRecoveryActionItemActionsResponse(
                            arl(
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervFailbackInitActionObject"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackCheckStatus"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackLockResources"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervActionObjectCreateTargetPaths"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervActionObjectSelectDifferentialMode"),
                                    (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervPrepareSourceVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackPowerOffSourceVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackActionCleanup"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackCreateSnapshotFromSourceVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervReIpTargetVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState")
                            ),
                            arl(
                                    (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
                                    (SupportsPostSiteRecoveryActionItemRun) failbackDataCopy
                            )
                    );
        }

        // Real run: 18 main steps. The same failbackDataCopy instance runs twice, before and after
        // SiteRecoveryPowerOffReplicaVm, so the second pass uses the object the first pass already
        // ran on. SiteRecoveryHypervReconfigureReplicationJob is added just before
        // SiteRecoverySetNormalReplicationState. The post list is the same two instances as in the
        // test branch.
        return
                new GetSiteRecoveryActionItemActionsResponse(
                        arl(
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervFailbackInitActionObject"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackCheckStatus"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackLockResources"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervActionObjectCreateTargetPaths"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervActionObjectSelectDifferentialMode"),
                                (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervPrepareSourceVm"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackPowerOffSourceVm"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackActionCleanup"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackCreateSnapshotFromSourceVm"),
                                (SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffReplicaVm"),
                                (SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervReIpTargetVm"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervReconfigureReplicationJob"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState")
                        ),
                        arl(
                                (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
                                (SupportsPostSiteRecoveryActionItemRun) failbackDataCopy
                        )
                );
    }
    //endregion
}
