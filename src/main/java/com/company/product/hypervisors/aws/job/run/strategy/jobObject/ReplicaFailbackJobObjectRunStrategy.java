/*
 * Supplies the ordered steps for one source object of an AWS replica failback. At startup the bean
 * registers under the REPLICA_FAILBACK job type and the AWS hypervisor type. For the RUN action
 * type it creates every step with the FAILBACK activity and returns a main list and a post list.
 * The post list holds the two data copy steps, which are the same instances used in the main list.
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

@Component(value = "AwsReplicaFailbackJobObjectRunStrategy")
public class ReplicaFailbackJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    @PostConstruct
    private void init() {
        // Registers the context's bean for beanName, which may be a proxy, rather than this.
        jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }


    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType){
            case RUN:

                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FAILBACK;
                // These two data copy steps are kept in locals because both go into the main list
                // and the post list.
                JobObjectAction failbackDataCopy = this.create(type, "AwsFailbackReplicationDataCopy");
                JobObjectAction recoveryFailbackVmDataCopy = this.create(type, "AwsFailbackRecoveryVmDataCopy");


                // Unlike the data copy steps, these locals are used only in the main list; naming
                // them just fixes what is created before the list is assembled.
                JobObjectAction failbackRefreshJobObjectResources = create(type, "AwsFailbackRefreshJobObjectResources");
                JobObjectAction failbackGetReplicaVM = create(type, "AwsFailbackGetReplicaVm");
                JobObjectAction initJobObject = create(type, "AwsFailbackInitJobObject");
                JobObjectAction failbackCheckStatus = create(type, "FailbackCheckStatus");
                JobObjectAction failbackLockResources = create(type, "AwsFailbackLockResources");
                JobObjectAction failbackJobCleanup = this.create(type, "AwsFailbackJobCleanup");
                JobObjectAction manageTargetVmPowerState = create(type, "ManageTargetVmPowerState");

                // Main order: the replica VM is looked up, resources are refreshed, the job object
                // is initialised, status is checked and resources are locked, then the replica is
                // powered off and cleanup runs before both data copies. Target power state,
                // replication job reconfiguration, normal replication state and forgetting the
                // volatile object come last.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(
                                (SupportsMainJoRun) failbackGetReplicaVM,
                                (SupportsMainJoRun) failbackRefreshJobObjectResources,
                                (SupportsMainJoRun) initJobObject,
                                (SupportsMainJoRun) failbackCheckStatus,
                                (SupportsMainJoRun) failbackLockResources,
                                (SupportsMainJoRun) this.create(type, "AwsFailbackPowerOffReplicaVm"),
                                (SupportsMainJoRun) failbackJobCleanup,
                                (SupportsMainJoRun) failbackDataCopy,
                                (SupportsMainJoRun) recoveryFailbackVmDataCopy,
                                (SupportsMainJoRun) manageTargetVmPowerState,
                                (SupportsMainJoRun) this.create(type, "AwsReconfigureReplicationJob"),
                                (SupportsMainJoRun) this.create(type, "SetNormalReplicationState"),
                                (SupportsMainJoRun) this.create(type, "ForgetVolatileObject")
                        ),
                        CollectionUtils.arl(
                                (SupportsPostJoRun) failbackDataCopy,
                                (SupportsPostJoRun) recoveryFailbackVmDataCopy
                        ));
            // Every action type other than RUN ends with FeatureNotSupportedException; a null
            // actionType throws NullPointerException at the switch.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
