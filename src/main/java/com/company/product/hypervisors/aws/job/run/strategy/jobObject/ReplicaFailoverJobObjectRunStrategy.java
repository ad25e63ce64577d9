/*
 * Supplies the ordered steps for one source object of an AWS replica failover. At startup the bean
 * registers under the REPLICA_FAILOVER job type and the AWS hypervisor type. For the RUN action
 * type it creates every step with the RECOVER_VM activity and returns a main list and a post list.
 * The post list holds only the data copy step, and it is the same instance the main list uses.
 */
package com.company.product.hypervisors.aws.job.run.strategy.jobObject;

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

@Component(value = "AwsReplicaFailoverJobObjectRunStrategy")
public class ReplicaFailoverJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the context's bean for beanName, which may be a proxy, rather than this.
        jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType){
            case RUN:
                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_VM;
                // Kept in a local because this one instance is placed in both the main and the
                // post list.
                JobObjectAction recoveryVmDataCopy = this.create(type, "AwsRecoveryVmDataCopy");

                // Main order: lock, refresh, failover status check, post-lock preconditions, then
                // data copy. After the copy come the target instance AMI step, the failover
                // replication state and powering off the source VM.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(
                                (SupportsMainJoRun) this.create(type, "RecoveryVmLockResources"),
                                (SupportsMainJoRun) this.create(type, "RefreshJobObjectResources"),
                                (SupportsMainJoRun) this.create(type, "FailoverCheckStatus"),
                                (SupportsMainJoRun) this.create(type, "RecoveryVmEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) recoveryVmDataCopy,
                                (SupportsMainJoRun) this.create(type, "ApplyFailoverTargetInstanceToAmi"),
                                (SupportsMainJoRun) this.create(type, "ApplyFailoverReplicationStateToTargetObject"),
                                (SupportsMainJoRun) this.create(type, "PowerOffSourceVm")
                         ),
                        CollectionUtils.arl(
                                (SupportsPostJoRun) recoveryVmDataCopy
                        ));
            // Every action type other than RUN ends with FeatureNotSupportedException; a null
            // actionType throws NullPointerException at the switch.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
