/*
 * Supplies the ordered actions for each source object of a VMware replica failback job, and
 * registers itself for that job type when the bean starts. For RUN it builds every step with
 * create under the FAILBACK activity. It returns a main list and a post list. Two steps are single
 * objects that appear in both lists, and the data copy step also fills two slots in the main list,
 * so one instance serves several slots. Any other action type is rejected.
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

@Component("VmwareReplicaFailbackJobObjectRunStrategy")
public class ReplicaFailbackJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Runs after Spring has injected the fields. It registers the container's bean, fetched by
     * beanName, rather than this, so the runner gets the object Spring hands out, which may be a
     * proxy. The key is the REPLICA_FAILBACK type plus the VMware hypervisor.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy)beanFactory.getBean(beanName));
    }

    /**
     * Builds a new set of action objects on every call, so separate runs never share step
     * instances.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType) {
            case RUN:
                EventConstants.ACTIVITY activity=EventConstants.ACTIVITY.FAILBACK;
                // Kept in a variable because this one instance goes into the main list and, cast
                // to SupportsPostJoRun, into the post list. create must return an object that
                // implements both interfaces, or the casts throw ClassCastException while the
                // response is built.
                JobObjectAction vmwareSelectAndLockTransportersAction = create(activity, "VmwareSelectAndLockTransporters");
                // Fills three slots: before PowerOffReplicaVm in the main list, after it, and in
                // the post list. All three hold this same object, not fresh copies.
                JobObjectAction vmwareFailbackReplicationDataCopyAction = create(activity, "VmwareFailbackReplicationDataCopy");
                // Main list order is the step order returned. PowerOffReplicaVm sits between the
                // two copy slots, so moving an entry here changes when the replica is powered off
                // relative to the copies.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(create(activity, "VmwareFailbackInitJobObject"),
                                create(activity, "RefreshJobObjectResources"),
                                create(activity, "FailbackCheckStatus"),
                                create(activity, "FailbackLockResources"),
                                create(activity, "VmwareSelectDifferentialMode"),
                                (SupportsMainJoRun) vmwareSelectAndLockTransportersAction,
                                create(activity, "AllocateBandwidth"),
                                create(activity, "PowerOffSourceVm"),
                                create(activity, "FailbackJobCleanup"),
                                create(activity, "FailbackCreateSnapshotFromSourceVm"),
                                (SupportsMainJoRun) vmwareFailbackReplicationDataCopyAction,
                                create(activity, "PowerOffReplicaVm"),
                                (SupportsMainJoRun) vmwareFailbackReplicationDataCopyAction,
                                create(activity, "VmwareReIpTargetVm"),
                                create(activity, "ManageTargetVmPowerState"),
                                create(activity, "VmwareReconfigureReplicationJob"),
                                create(activity, "SetNormalReplicationState")
                        ),
                        CollectionUtils.arl((SupportsPostJoRun) vmwareSelectAndLockTransportersAction,
                                (SupportsPostJoRun) vmwareFailbackReplicationDataCopyAction)
                );
            // Only RUN yields actions. Every other ACTION_TYPE ends here with
            // FeatureNotSupportedException.
            default:
                throw new FeatureNotSupportedException("unsupported action");

        }
    }
}
