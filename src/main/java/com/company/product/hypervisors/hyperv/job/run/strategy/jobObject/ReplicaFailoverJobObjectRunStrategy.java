/*
 * Supplies the ordered actions for failing over to a Hyper-V replica VM and registers itself for
 * the REPLICA_FAILOVER job type. The RUN action yields a main list tagged with the RECOVER_VM
 * activity. That list locks resources, checks failover status and preconditions, copies data,
 * re-IPs the target and applies the failover replication state. It then powers off the source,
 * sets the target power state and copies original info onto the target. The post list holds just
 * the data-copy action.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("HypervReplicaFailoverJobObjectRunStrategy")
public class ReplicaFailoverJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the factory's bean for this bean name under REPLICA_FAILOVER and Hyper-V.
        jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType) {
            case RUN: {
                var type = EventConstants.ACTIVITY.RECOVER_VM;
                // Created once so the main and post lists share one instance. It is the only
                // action in the post list.
                JobObjectAction recoveryVmDataCopy = create(type, "HypervRecoveryVmDataCopy");
                return new GetJobObjectActionsResponse(CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "RecoveryVmLockResources"),
                        (SupportsMainJoRun) create(type, "FailoverCheckStatus"),
                        (SupportsMainJoRun) create(type, "RecoveryVmEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) recoveryVmDataCopy,
                        (SupportsMainJoRun) create(type, "HypervReIpTargetVm"),
                        (SupportsMainJoRun) create(type, "ApplyFailoverReplicationStateToTargetObject"),
                        (SupportsMainJoRun) create(type, "PowerOffSourceVm"),
                        (SupportsMainJoRun) create(type, "ManageTargetVmPowerState"),
                        (SupportsMainJoRun) create(type, "HypervApplyOriginalInfoToTargetObject")
                ), CollectionUtils.arl(
                        (SupportsPostJoRun) recoveryVmDataCopy
                ));
            }
            default: {
                // Action types other than RUN are rejected here.
                throw new FeatureNotSupportedException("unsupported action");
            }
        }
    }
}
