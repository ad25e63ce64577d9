/*
 * Supplies the ordered actions for failing a Hyper-V replica back to its source VM and registers
 * itself for the REPLICA_FAILBACK job type. For RUN it returns a long main list tagged with the
 * FAILBACK activity. That list initialises the job object, checks status, locks resources,
 * prepares and powers off the source, copies data, reconfigures replication and resets the
 * replication state. It also returns a post list with the transporter and data-copy actions. Every
 * other action type throws FeatureNotSupportedException.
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

@Component("HypervReplicaFailbackJobObjectRunStrategy")
public class ReplicaFailbackJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean the factory holds under this bean's name for REPLICA_FAILBACK on
        // Hyper-V.
        jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType) {
            case RUN: {
                var type = EventConstants.ACTIVITY.FAILBACK;
                // Kept in variables so the post list holds the very instances that the main list
                // runs.
                JobObjectAction selectAndLockTransporters = create(type, "HypervSelectAndLockTransporters");
                JobObjectAction replicationDataCopy = create(type, "HypervFailbackReplicationDataCopy");
                return new GetJobObjectActionsResponse(CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "HypervFailbackInitJobObject"),
                        (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                        (SupportsMainJoRun) create(type, "FailbackCheckStatus"),
                        (SupportsMainJoRun) create(type, "FailbackLockResources"),
                        (SupportsMainJoRun) create(type, "HypervCreateTargetPaths"),
                        (SupportsMainJoRun) create(type, "HypervSelectDifferentialMode"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                        (SupportsMainJoRun) create(type, "PrepareSourceVm"),
                        (SupportsMainJoRun) create(type, "PowerOffSourceVm"),
                        (SupportsMainJoRun) create(type, "FailbackJobCleanup"),
                        (SupportsMainJoRun) create(type, "FailbackCreateSnapshotFromSourceVm"),
                        (SupportsMainJoRun) replicationDataCopy,
                        (SupportsMainJoRun) create(type, "PowerOffReplicaVm"),
                        (SupportsMainJoRun) replicationDataCopy,
                        (SupportsMainJoRun) create(type, "HypervReIpTargetVm"),
                        (SupportsMainJoRun) create(type, "ManageTargetVmPowerState"),
                        (SupportsMainJoRun) create(type, "HypervReconfigureReplicationJob"),
                        (SupportsMainJoRun) create(type, "SetNormalReplicationState")
                ), CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) replicationDataCopy
                ));
            }
            default: {
                // Only RUN is served; any other action type is rejected here.
                throw new FeatureNotSupportedException("unsupported action");
            }
        }
    }
}
