/*
 * Builds, for AWS failback, the ordered item steps that a site-recovery job runs and the steps
 * that run again afterwards. At startup, init registers the bean with the inherited job runner
 * service under AWS_FAILBACK. Later, getActions loads the job execution for the given context and
 * returns one of two fixed sequences: a test sequence when the execution is flagged as a test, and
 * a full one otherwise. Each step is created once by name, and the same instance can sit in both
 * the main and the post list.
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

@Component("SiteRecoveryAwsReplicaFailbackActionItemRunStrategy")
public class SiteRecoveryReplicaFailbackActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
	// Registers the container's own instance of this bean, which may be a proxy around this
	// object, rather than this itself. The cast requires the bean to implement
	// SiteRecoveryActionItemRunStrategy and throws ClassCastException at startup otherwise.
	jobRunnerService.register(SiteRecoveryAction.TYPE.AWS_FAILBACK, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
	// The two data-copy steps are kept in locals because the same objects go into the main list
	// and the post list below. Whatever create returns for these names must therefore implement
	// both the main and the post item-run interfaces, or the casts fail at runtime.
	ActionItemRun failbackDataCopy = create("SiteRecoveryAwsFailbackReplicationDataCopy");
	ActionItemRun recoveryFailbackVmDataCopy = create("SiteRecoveryAwsFailbackRecoveryVmDataCopy");
	ActionItemRun failbackRefreshActionObjectResources = create("SiteRecoveryAwsFailbackRefreshActionObjectResources");
	ActionItemRun failbackGetReplicaVM = create("SiteRecoveryAwsFailbackGetReplicaVm");
	ActionItemRun initActionObject = create("SiteRecoveryAwsFailbackInitActionObject");
	ActionItemRun failbackCheckStatus = create("SiteRecoveryAwsFailbackCheckStatus");
	ActionItemRun failbackLockResources = create("SiteRecoveryAwsFailbackLockResources");
	ActionItemRun failbackActionCleanup = create("SiteRecoveryAwsFailbackActionCleanup");
	ActionItemRun manageTargetVmPowerState = create("SiteRecoveryManageTargetVmPowerState");
	// The execution is fetched by the context's id on every call, so the chosen sequence follows
	// the current run. It must resolve to an object, because the next line calls a method on it.
	JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
	if (jobExecution.isTestSiteRecovery()) {
	    // Test run, with 11 main steps. Here init runs before the resource refresh, the reverse of
	    // the full run. There is no replica power-off, reconfigure or forget step, and the
	    // sequence ends by setting the normal replication state and then removing the test VM.
	    return new GetSiteRecoveryActionItemActionsResponse(
		    CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun) failbackGetReplicaVM,
			(SupportsMainSiteRecoveryActionItemRun) initActionObject,
			(SupportsMainSiteRecoveryActionItemRun) failbackRefreshActionObjectResources,
			(SupportsMainSiteRecoveryActionItemRun) failbackCheckStatus,
			(SupportsMainSiteRecoveryActionItemRun) failbackLockResources,
			(SupportsMainSiteRecoveryActionItemRun) failbackActionCleanup,
			(SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) recoveryFailbackVmDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) manageTargetVmPowerState,
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState"),
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsRemoveTestVm")
		    ),
		    CollectionUtils.arl(
			(SupportsPostSiteRecoveryActionItemRun) failbackDataCopy,
			(SupportsPostSiteRecoveryActionItemRun) recoveryFailbackVmDataCopy
		    )
	    );
	} else {
	    // Full failback, with 13 main steps. The replica is powered off after resources are locked
	    // and before cleanup and the data copies. After the target power state is handled, the
	    // replication job is reconfigured, the normal replication state is set, and the volatile
	    // object is forgotten last. The post steps are the same two data copies as in the test
	    // run.
	    return new GetSiteRecoveryActionItemActionsResponse(
		    CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun) failbackGetReplicaVM,
			(SupportsMainSiteRecoveryActionItemRun) failbackRefreshActionObjectResources,
			(SupportsMainSiteRecoveryActionItemRun) initActionObject,
			(SupportsMainSiteRecoveryActionItemRun) failbackCheckStatus,
			(SupportsMainSiteRecoveryActionItemRun) failbackLockResources,
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsPowerOffReplicaVm"),
			(SupportsMainSiteRecoveryActionItemRun) failbackActionCleanup,
			(SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) recoveryFailbackVmDataCopy,
			(SupportsMainSiteRecoveryActionItemRun) manageTargetVmPowerState,
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsReconfigureReplicationJob"),
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState"),
			(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryAwsForgetVolatileObject")),
		    CollectionUtils.arl(
			(SupportsPostSiteRecoveryActionItemRun) failbackDataCopy,
			(SupportsPostSiteRecoveryActionItemRun) recoveryFailbackVmDataCopy
		    )
	    );
	}
    }
}
