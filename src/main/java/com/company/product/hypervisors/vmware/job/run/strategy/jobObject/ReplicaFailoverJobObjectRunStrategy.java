/*
 * Supplies the ordered actions for each source object of a VMware replica failover job, and
 * registers itself for that job type when the bean starts. For RUN it builds every step with
 * create under the RECOVER_VM activity. It returns a main list plus a post list. The one data copy
 * object sits in both lists. Any other action type is rejected.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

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

@Component("VmwareReplicaFailoverJobObjectRunStrategy")
public class ReplicaFailoverJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Runs after injection. It registers the container's bean, fetched by beanName, so the runner
     * holds what Spring hands out, which may be a proxy. The key is REPLICA_FAILOVER plus the
     * VMware hypervisor.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        switch (actionType) {
            case RUN:
                // Every step below, including the shared copy action, is created under this single
                // activity.
                EventConstants.ACTIVITY activity= EventConstants.ACTIVITY.RECOVER_VM;
                // The same instance is cast to SupportsMainJoRun for the main list and to
                // SupportsPostJoRun for the post list. create must return an object that
                // implements both interfaces, or building the response throws ClassCastException.
                JobObjectAction vmwareRecoveryVmDataCopyAction=create(activity, "VmwareRecoveryVmDataCopy");
                // Here locking comes before the status check and the preconditions, and the copy
                // comes before re-IP, state change, source power-off and target power management.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(create(activity, "RecoveryVmLockResources"),
                                create(activity, "RefreshJobObjectResources"),
                                create(activity, "FailoverCheckStatus"),
                                create(activity, "RecoveryVmEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) vmwareRecoveryVmDataCopyAction,
                                create(activity, "VmwareReIpTargetVm"),
                                create(activity, "ApplyFailoverReplicationStateToTargetObject"),
                                create(activity, "PowerOffSourceVm"),
                                create(activity, "ManageTargetVmPowerState"),
                                create(activity, "VmwareApplyOriginalInfoToTargetObject")
                        ),
                        CollectionUtils.arl((SupportsPostJoRun) vmwareRecoveryVmDataCopyAction)
                );
            // Only RUN yields actions. Any other ACTION_TYPE throws FeatureNotSupportedException.
            default:
                throw new FeatureNotSupportedException("unsupported action");

        }
    }
}
