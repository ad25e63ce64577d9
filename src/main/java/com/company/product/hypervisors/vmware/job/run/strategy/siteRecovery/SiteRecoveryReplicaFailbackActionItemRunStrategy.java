/*
 * Builds the item-level step plan for a VMware failback and registers it with the job runner
 * service under VMWARE_FAILBACK. getActions loads the job execution, creates named steps and
 * returns a main list and a post list, chosen by the execution's test-recovery flag. Two steps,
 * transporter selection and locking and the replication data copy, are created once so that the
 * same instances serve both lists. The two plans share their first ten main steps and differ after
 * the data copy.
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
 * Registered under BEAN_NAME, whose value differs from this class's simple name, so lookups by
 * name must use the constant.
 */
@Component(SiteRecoveryReplicaFailbackActionItemRunStrategy.BEAN_NAME)
public class SiteRecoveryReplicaFailbackActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    /**
     * Loads the JobExecution whose test flag selects the plan.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    protected LicensingService licensingService;

    /**
     * Registers the bean fetched by the inherited beanName, cast to
     * SiteRecoveryActionItemRunStrategy, under VMWARE_FAILBACK. A bean of another type throws
     * ClassCastException here.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(SiteRecoveryAction.TYPE.VMWARE_FAILBACK, (
            SiteRecoveryActionItemRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        // The result is dereferenced without a null check, so a null here fails at
        // isTestSiteRecovery with NullPointerException.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        // Reused object. The non-test main list contains it twice, and both plans also put it in
        // the post list, so it must implement both Supports interfaces.
        ActionItemRun replicationDataCopy = create("SiteRecoveryVmwareFailbackReplicationDataCopy");
        // Reused object placed in the main and post lists of both plans. It is sixth in each main
        // list and first in each post list.
        ActionItemRun selectAndLockTransporters = create(
            "SiteRecoveryVmwareActionObjectSelectAndLockTransporters");

        if (jobExecution.isTestSiteRecovery()) {
            // Test plan, 13 main steps. The first ten are the same as in the non-test plan, ending
            // with the data copy. Then come re-IP, target power state and setting normal
            // replication state.
            return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryVmwareFailbackInitActionObject"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryRefreshActionObjectResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryFailbackCheckStatus"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryFailbackLockResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryVmwareActionObjectSelectDifferentialMode"), (SupportsMainSiteRecoveryActionItemRun)
                selectAndLockTransporters, (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailbackPowerOffSourceVm"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailbackActionCleanup"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailbackCreateSnapshotFromSourceVm"), (SupportsMainSiteRecoveryActionItemRun)
                replicationDataCopy, (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryVmwareReIpTargetVm"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryManageTargetVmPowerState"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoverySetNormalReplicationState")), CollectionUtils.arl(
                (SupportsPostSiteRecoveryActionItemRun)selectAndLockTransporters,
                    (SupportsPostSiteRecoveryActionItemRun)replicationDataCopy));
        } else {
            // Non-test plan, 16 main steps. After the data copy at position 10 it powers off the
            // replica VM, then lists the same replicationDataCopy object again at position 12. It
            // adds SiteRecoveryVmwareReconfigureReplicationJob before the final state step. The
            // post list matches the test plan's.
            return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryVmwareFailbackInitActionObject"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryRefreshActionObjectResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryFailbackCheckStatus"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryFailbackLockResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryVmwareActionObjectSelectDifferentialMode"), (SupportsMainSiteRecoveryActionItemRun)
                selectAndLockTransporters, (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailbackPowerOffSourceVm"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailbackActionCleanup"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailbackCreateSnapshotFromSourceVm"), (SupportsMainSiteRecoveryActionItemRun)
                replicationDataCopy, (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryPowerOffReplicaVm"), (SupportsMainSiteRecoveryActionItemRun)
                replicationDataCopy, (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryVmwareReIpTargetVm"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryManageTargetVmPowerState"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryVmwareReconfigureReplicationJob"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoverySetNormalReplicationState")), CollectionUtils.arl(
                (SupportsPostSiteRecoveryActionItemRun)selectAndLockTransporters,
                    (SupportsPostSiteRecoveryActionItemRun)replicationDataCopy));
        }
    }

    public static final String BEAN_NAME = "SiteRecoveryVmwareReplicaFailbackActionItemRunStrategy";

}
