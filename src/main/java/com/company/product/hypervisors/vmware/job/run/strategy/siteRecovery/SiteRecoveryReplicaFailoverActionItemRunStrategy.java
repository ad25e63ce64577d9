/*
 * Builds, for a VMware failover site-recovery action item, an ordered list of main steps and a
 * list of post steps, picking one of three step sets from the job execution's flags. Once
 * constructed, the bean registers itself with the job runner under the VMware failover type.
 * getActions then loads the execution named by the run context to choose the set. Each step comes
 * from the inherited create method by step name and is cast to the main or post step interface, so
 * every named step must implement the interface it is cast to.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.siteRecovery;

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
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Container name for this item-level strategy; it differs from the action-level strategy's name
 * even though both serve the VMware failover type.
 */
@Component("SiteRecoveryVmwareReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    /**
     * Used only to load the JobExecution whose flags pick the step set in getActions.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    protected LicensingService licensingService;

    /**
     * Runs once the container has injected this bean, before any getActions call can come through
     * the runner.
     */
    @PostConstruct
    private void init() {
        // Registers the object fetched from the bean factory, not this, so whatever the container
        // hands out for beanName is what the runner holds; the cast fails at startup if that bean
        // does not implement SiteRecoveryActionItemRunStrategy.
        jobRunnerService.register(SiteRecoveryAction.TYPE.VMWARE_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The test flag is checked before the planned flag, so an execution with both set gets the
     * test set; sets are never merged.
     */
    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        // Created on every call but placed only in the fallback set, where the same instance is
        // both the fifth main step and the only post step.
        ActionItemRun siteRecoveryFailoverRecoveryVmDataCopy = create("SiteRecoveryVmwareFailoverRecoveryVmDataCopy");
        // The result is dereferenced at once, so an id that resolves to nothing fails here before
        // any set is returned.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        // Test run: twelve main steps ending with setting the replication state, with no source
        // power-off. selectAndLockTransporters and replicationDataCopy are kept in variables so
        // the post list reuses the very objects from the main list.
        if (jobExecution.isTestSiteRecovery()) {
            ActionItemRun replicationDataCopy = create("SiteRecoveryVmwareFailoverReplicationDataCopy");
            ActionItemRun selectAndLockTransporters = create("SiteRecoveryVmwareSelectAndLockTransporters");

            return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[]{
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareSelectDifferentialMode"),
                    (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCreateSnapshotFromReplica"),
                    (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareReIpTargetVm"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState")}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[]{
                            (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
                            (SupportsPostSiteRecoveryActionItemRun) replicationDataCopy}));
        }
        // Planned failover keeps the test set's first nine steps. It then powers off the source VM
        // and runs the same replicationDataCopy instance a second time. Savepoint policy, re-IP,
        // power state, replication state and original info follow, for sixteen entries in all.
        if (jobExecution.isPlannedFailover()) {
            // The main list holds this object twice, but the post list names it once.
            ActionItemRun replicationDataCopy = create("SiteRecoveryVmwareFailoverReplicationDataCopy");
            ActionItemRun selectAndLockTransporters = create("SiteRecoveryVmwareSelectAndLockTransporters");

            return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[]{
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareSelectDifferentialMode"),
                    (SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCreateSnapshotFromReplica"),
                    (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
                    (SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryApplySavepointPolicyToTargetObject"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareReIpTargetVm"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"),
                    (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareVmSetOriginalInfo")}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[]{
                            (SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
                            (SupportsPostSiteRecoveryActionItemRun) replicationDataCopy}));
        }
        // Fallback when neither flag is set: ten steps that check the replica instead of the
        // replication job and lock VM resources. Data is copied through the recovery VM step, and
        // the source is powered off after the target's re-IP. There are no differential mode or
        // transporter steps.
        return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[]{
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmLockResources"),
                (SupportsMainSiteRecoveryActionItemRun) siteRecoveryFailoverRecoveryVmDataCopy,
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareReIpTargetVm"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"),
                (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareVmSetOriginalInfo")}),
                CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[]{
                        (SupportsPostSiteRecoveryActionItemRun) siteRecoveryFailoverRecoveryVmDataCopy}));
    }
}
