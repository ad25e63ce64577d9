/*
 * Builds, for AWS failover, the ordered item steps that a site-recovery job runs and the steps
 * that run again afterwards. init registers the bean under AWS_FAILOVER with the inherited job
 * runner service. getActions then loads the job execution for the context and picks one of three
 * fixed sequences: test, planned failover, or the remaining case. Steps are created once by name
 * at the top, so one instance can serve both the main and the post list.
 */
package com.company.product.hypervisors.aws.job.run.strategy.siteRecovery;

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
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryAwsReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
	// Registers the container's instance of this bean, possibly a proxy, rather than this itself.
	// The cast throws ClassCastException at startup unless the bean implements
	// SiteRecoveryActionItemRunStrategy.
	jobRunnerService.register(SiteRecoveryAction.TYPE.AWS_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
	// Both data-copy steps also go into the post lists, so whatever create returns for these names
	// must implement both the main and the post item-run interfaces, or the casts below throw
	// ClassCastException.
	ActionItemRun replicationDataCopy = create("SiteRecoveryAwsFailoverReplicationDataCopy");
	ActionItemRun recoveryVmDataCopy = create("SiteRecoveryAwsFailoverRecoveryVmDataCopy");
	ActionItemRun checkReplicationJob = create("SiteRecoveryAwsFailoverCheckReplicationJob");
	ActionItemRun refreshActionObjectResources = create("SiteRecoveryReplicationRefreshActionObjectResources");
	ActionItemRun failoverCheckStatus = create("SiteRecoveryAwsFailoverCheckStatus");
	ActionItemRun siteRecoveryVmLockResources = create("SiteRecoveryVmLockResources");
	ActionItemRun replicationLockResources = create("SiteRecoveryReplicationLockResources");
	ActionItemRun prepareSourceVm = create("SiteRecoveryPrepareSourceVm");
	ActionItemRun failoverActionCleanup = create("SiteRecoveryAwsFailoverActionCleanup");
	ActionItemRun powerOffSourceVm = create("SiteRecoveryPowerOffSourceVm");
	ActionItemRun applySavepointPolicyToTargetObject = create("SiteRecoveryApplySavepointPolicyToTargetObject");
	ActionItemRun setFailoverReplicationState = create("SiteRecoverySetFailoverReplicationState");
	ActionItemRun setOriginalInfo = create("SiteRecoveryAwsVmSetOriginalInfo");
	ActionItemRun setTargetInstance = create("SiteRecoveryAwsFailoverSetTargetInstance");
	// Looked up by the context's execution id on every call, so the branch follows the current
	// run's flags. The result must not be null, since it is dereferenced immediately.
	JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
	// The test flag is checked first, so an execution flagged both as a test and as a planned
	// failover gets the test sequence.
	if (jobExecution.isTestSiteRecovery()) {
	    // Test run, with 12 main steps. The source VM is prepared but never powered off, and no
	    // savepoint policy or original info is applied. The test VM is removed after both data
	    // copies and before the failover replication state is set.
	    return new GetSiteRecoveryActionItemActionsResponse(
		    CollectionUtils.arl(
			(SupportsMainSiteRecoveryActionItemRun) checkReplicationJob,
			(SupportsMainSiteRecoveryActionItemRun) refreshActionObjectResources,
			(SupportsMainSiteRecoveryActionItemRun) failoverCheckStatus,
			(SupportsMainSiteRecoveryActionItemRun) siteRecoveryVmLockResources,
			(SupportsMainSiteRecoveryActionItemRun) replicationLockResources,
			(SupportsMainSiteRecoveryActionItemRun) prepareSourceVm,
			(SupportsMainSiteRecoveryActionItemRun) failoverActionCleanup,
			(SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsRemoveTestVm"),
			(SupportsMainSiteRecoveryActionItemRun) setFailoverReplicationState,
			(SupportsMainSiteRecoveryActionItemRun) setTargetInstance
		    ),
		    CollectionUtils.arl(
			(SupportsPostSiteRecoveryActionItemRun) replicationDataCopy,
			(SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy
		    )
	    );
	} else if (jobExecution.isPlannedFailover()) {
	    // Planned failover, with 15 main steps. The source VM is powered off right after
	    // preparation, ahead of cleanup and the data copies. The savepoint policy is applied
	    // between the replication copy and the recovery VM copy, and original info and the target
	    // instance are recorded before the volatile object is forgotten.
	    return new GetSiteRecoveryActionItemActionsResponse(
		    CollectionUtils.arl(
			(SupportsMainSiteRecoveryActionItemRun) checkReplicationJob,
			(SupportsMainSiteRecoveryActionItemRun) refreshActionObjectResources,
			(SupportsMainSiteRecoveryActionItemRun) failoverCheckStatus,
			(SupportsMainSiteRecoveryActionItemRun) siteRecoveryVmLockResources,
			(SupportsMainSiteRecoveryActionItemRun) replicationLockResources,
			(SupportsMainSiteRecoveryActionItemRun) prepareSourceVm,
			(SupportsMainSiteRecoveryActionItemRun) powerOffSourceVm,
			(SupportsMainSiteRecoveryActionItemRun) failoverActionCleanup,
			(SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) applySavepointPolicyToTargetObject,
			(SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) setFailoverReplicationState,
			(SupportsMainSiteRecoveryActionItemRun) setOriginalInfo,
			(SupportsMainSiteRecoveryActionItemRun) setTargetInstance,
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsForgetVolatileObject")
		    ),
		    CollectionUtils.arl(
			(SupportsPostSiteRecoveryActionItemRun) replicationDataCopy,
			(SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy
		    )
	    );
	} else {
	    // Remaining case, with 10 main steps. It starts with the generic refresh and a replica
	    // check instead of the replication job check and the replication refresh. It takes no
	    // replication lock and does no preparation or replication copy, and it powers off the
	    // source VM only after the recovery VM copy. Only that copy is repeated as a post step.
	    return new GetSiteRecoveryActionItemActionsResponse(
		    CollectionUtils.arl(
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
			(SupportsMainSiteRecoveryActionItemRun) failoverCheckStatus,
			(SupportsMainSiteRecoveryActionItemRun) siteRecoveryVmLockResources,
			(SupportsMainSiteRecoveryActionItemRun) failoverActionCleanup,
			(SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) powerOffSourceVm,
			(SupportsMainSiteRecoveryActionItemRun) setFailoverReplicationState,
			(SupportsMainSiteRecoveryActionItemRun) setTargetInstance,
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsForgetVolatileObject")
		    ),
		    CollectionUtils.arl(
			(SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy
		    )
	    );
	}
    }
}
