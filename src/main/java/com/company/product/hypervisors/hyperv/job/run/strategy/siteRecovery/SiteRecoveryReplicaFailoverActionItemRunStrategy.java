/*
 * Picks the per-item step list for a Hyper-V failover from one of three fixed sequences: test,
 * planned, or a default path taken when neither flag is set. init registers the bean with the job
 * runner under HYPERV_FAILOVER. getActions loads the JobExecution by the context's id, checks the
 * test flag first and the planned flag second, and returns a main list and a post list. In each
 * branch, the data copy step in the post list is the same instance used in the main list, as is
 * the transporter lock step where it appears. The test and planned branches build their own
 * replication data copy and transporter lock inside the branch, while the default branch uses the
 * recoveryVmDataCopy created at the top and has no transporter step.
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
 * Explicit Spring bean name, following the same pattern as the failback item strategy's name.
 */
@Component("SiteRecoveryHypervReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {
    /**
     * Used in getActions to load the JobExecution whose flags choose the branch.
     */
    @Autowired
    private GenericResolver gr;

    //region Initialization
    @PostConstruct
    private void init() {
        // Registers the container's instance, found by beanName, under HYPERV_FAILOVER. A bean
        // that does not implement SiteRecoveryActionItemRunStrategy fails the cast at startup.
        jobRunnerService.register(SiteRecoveryAction.TYPE.HYPERV_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }
    //endregion


    //region SiteRecoveryActionItemRunStrategy
    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        //region Recovery vm data copy
        ActionItemRun recoveryVmDataCopy = create("SiteRecoveryHypervFailoverRecoveryVmDataCopy");
        //endregion

        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // Checked before isPlannedFailover, so an execution with both flags set gets the test
        // list. The steps created inside the branch are fresh on each call and shared only between
        // this branch's two lists. The main list has 14 steps ending in
        // SiteRecoverySetFailoverReplicationState, with a single replication data copy and no
        // source power-off.
        if (jobExecution.isTestSiteRecovery()) {
            //region Action items
            ActionItemRun replicationDataCopy = create("SiteRecoveryHypervFailoverReplicationDataCopy");
            // This step name is SiteRecoveryHypervSelectAndLockTransporters, not the
            // ActionObject-prefixed name the failback item strategy uses.
            ActionItemRun selectAndLockTransporters = create("SiteRecoveryHypervSelectAndLockTransporters");
            //endregion

            return
                    new GetSiteRecoveryActionItemActionsResponse(
                            arl(
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervCreateTargetPaths"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervSelectDifferentialMode"),
                                    (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervPrepareSourceVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCreateSnapshotFromReplica"),
                                    (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervReIpTargetVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState")
                            ),
                            arl(
                                    (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
                                    (SupportsPostSiteRecoveryActionItemRun) replicationDataCopy
                            )
                    );
        }

        // Planned failover: 18 main steps. Unlike the test branch, resources are locked before the
        // refresh. The same replicationDataCopy runs twice, around SiteRecoveryPowerOffSourceVm.
        // After the second pass, a savepoint policy is applied ahead of the ReIp, power-state and
        // replication-state steps, and SiteRecoveryHypervVmSetOriginalInfo comes last.
        if (jobExecution.isPlannedFailover()) {
            //region Action items
            ActionItemRun replicationDataCopy = create("SiteRecoveryHypervFailoverReplicationDataCopy");
            // These are separate instances from the test branch's, shared only between this
            // branch's main and post lists.
            ActionItemRun selectAndLockTransporters = create("SiteRecoveryHypervSelectAndLockTransporters");
            //endregion

            return
                    new GetSiteRecoveryActionItemActionsResponse(
                            arl(
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervCreateTargetPaths"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervSelectDifferentialMode"),
                                    (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervPrepareSourceVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCreateSnapshotFromReplica"),
                                    (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryApplySavepointPolicyToTargetObject"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervReIpTargetVm"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"),
                                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervVmSetOriginalInfo")
                            ),
                            arl(
                                    (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
                                    (SupportsPostSiteRecoveryActionItemRun) replicationDataCopy
                            )
                    );
        }

        // Default path, taken when neither flag is set: 10 main steps with no transporter
        // selection, target paths or snapshot. It locks through SiteRecoveryVmLockResources and
        // checks through SiteRecoveryFailoverCheckReplica instead of the replication-job check.
        // SiteRecoveryHypervReIpTargetVm runs before SiteRecoveryPowerOffSourceVm, the reverse of
        // the planned branch. The post list holds only recoveryVmDataCopy.
        return
                new GetSiteRecoveryActionItemActionsResponse(
                        arl(
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmLockResources"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                                (SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervReIpTargetVm"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"),
                                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHypervVmSetOriginalInfo")
                        ),
                        arl(
                                (SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy
                        )
                );
    }
    //endregion
}
