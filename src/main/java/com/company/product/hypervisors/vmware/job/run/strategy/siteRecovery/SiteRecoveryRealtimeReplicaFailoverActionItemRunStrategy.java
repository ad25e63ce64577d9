/*
 * Builds the item-level step plan for a VMware real-time failover and registers it with the job
 * runner service under VMWARE_REAL_TIME_FAILOVER. getActions loads the job execution named by the
 * run context and reads its test-recovery flag to pick one of two plans. It then creates named
 * steps through the inherited create method and wraps them in a response that holds a main list
 * and a post list. The data-copy step is created once and placed in both lists, so both phases
 * refer to one shared instance.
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
 * The Spring bean name is taken from BEAN_NAME, which here equals the class's simple name.
 */
@Component(SiteRecoveryRealtimeReplicaFailoverActionItemRunStrategy.BEAN_NAME)
public class SiteRecoveryRealtimeReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    /**
     * Resolver used in getActions to load the JobExecution whose test flag chooses the plan.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    protected LicensingService licensingService;

    /**
     * Runs after this bean is injected. It fetches the bean from the inherited bean factory by the
     * inherited beanName and casts it to SiteRecoveryActionItemRunStrategy, which throws
     * ClassCastException if that bean is not such a strategy. It uses register, while the
     * action-level failover strategy uses registerAction for the same type.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER, (
            SiteRecoveryActionItemRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
        // Held in a variable because the same instance goes into both lists, so it must implement
        // both SupportsMainSiteRecoveryActionItemRun and SupportsPostSiteRecoveryActionItemRun or
        // the casts below throw ClassCastException. Steps created inline are new objects that
        // appear in one list.
        ActionItemRun recoveryVmDataCopy = create("SiteRecoveryVmwareFailoverRecoveryVmDataCopy");
        // The loaded execution is dereferenced with no null check, so a null from the lookup makes
        // isTestSiteRecovery throw NullPointerException.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
        if (jobExecution.isTestSiteRecovery()) {
            // Test plan with 11 main steps: replication-job, resource and status checks; real-time
            // replication locking; updating the replication job and setting its state; cleanup and
            // preparation; then the shared data copy, re-IP and target power state. The post list
            // holds just the data-copy step.
            return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryFailoverCheckReplicationJob"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryReplicationRefreshActionObjectResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailoverCheckStatus"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryRealtimeReplicationLockResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryFailoverUpdatedRealtimeReplicationJob"), (SupportsMainSiteRecoveryActionItemRun)create(
                        "SiteRecoveryRealtimeFailoverSetState"), (SupportsMainSiteRecoveryActionItemRun)create(
                            "SiteRecoveryFailoverActionCleanup"), (SupportsMainSiteRecoveryActionItemRun)create(
                            "SiteRecoveryPrepareFailoverRealtimeReplication"), (SupportsMainSiteRecoveryActionItemRun)
                recoveryVmDataCopy, (SupportsMainSiteRecoveryActionItemRun)create("SiteRecoveryVmwareReIpTargetVm"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryManageTargetVmPowerState")), CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun)recoveryVmDataCopy));
        } else {
            // Non-test plan, also 11 main steps. It uses replica, status and VM-lock checks plus
            // reference-point handling before the data copy. After re-IP it powers off the source
            // VM, manages target power, sets the failover replication state and ends with
            // SiteRecoveryVmwareVmSetOriginalInfo. The post list matches the test plan's.
            return new GetSiteRecoveryActionItemActionsResponse(CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryRefreshActionObjectResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                "SiteRecoveryFailoverCheckReplica"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryRealtimeFailoverCheckStatus"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryVmLockResources"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryHandleReferencePointReplicationAction"), (SupportsMainSiteRecoveryActionItemRun)
                recoveryVmDataCopy, (SupportsMainSiteRecoveryActionItemRun)create("SiteRecoveryVmwareReIpTargetVm"),
                (SupportsMainSiteRecoveryActionItemRun)create("SiteRecoveryPowerOffSourceVm"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoveryManageTargetVmPowerState"), (SupportsMainSiteRecoveryActionItemRun)create(
                    "SiteRecoverySetFailoverReplicationState"), (SupportsMainSiteRecoveryActionItemRun)create(
                        "SiteRecoveryVmwareVmSetOriginalInfo")), CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun)recoveryVmDataCopy));
        }
    }

    public static final String BEAN_NAME = "SiteRecoveryRealtimeReplicaFailoverActionItemRunStrategy";
}
