/*
 * Supplies the ordered steps for one source object of an AWS replication job. At startup the bean
 * registers under the REPLICATION job type and the AWS hypervisor type. For the RUN action type it
 * creates the steps with the REPLICATION activity, except the two log truncation steps, and
 * returns a main list and a post list. The lists are built with CollectionUtils.arlm, not arl, and
 * the lock step instance appears twice in the main list.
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

@Component(value = "AwsReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    @PostConstruct
    private void init() {
        // Registers the context's bean for beanName, which may be a proxy, rather than this.
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * A null actionType throws NullPointerException at the switch; a created step that lacks the
     * marker interface it is cast to throws ClassCastException while the lists are built.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType){
            case RUN:
                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;
                // Kept in a local so that one data copy instance sits in the main list and is also
                // the only entry in the post list.
                JobObjectAction replicationDataCopy = this.create(type, "AwsReplicationDataCopy");
                // Cast and kept in a local because this one instance is placed in the main list
                // twice: first, and again just before the savepoint policy step, after log
                // truncation.
                SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) this.create(type, "ReplicationLockResources");

                // Steps through source preparation come before the data copy. Apply original info
                // and both truncations follow it. The truncations are created with their own
                // activity values instead of REPLICATION.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arlm(
                                // lock resources, refresh source job object resources and check state
                                replicationLockResources,
                                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),

                                (SupportsMainJoRun) create(type, "ReplicationCheckStatus"),

                                // preconditions and source environment preparation
                                (SupportsMainJoRun) this.create(type, "AwsReplicationEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) this.create(type, "AwsRemoveSourceVmTemporarySnapshots"),
                                (SupportsMainJoRun) this.create(type, "PrepareSourceVm"),
                                (SupportsMainJoRun) this.create(type, "PreTruncateExchangeLogs"),

                                // data copy
                                (SupportsMainJoRun) replicationDataCopy,
                                // post-replication processing
                                (SupportsMainJoRun) this.create(type, "AwsApplyOriginalInfoToTargetObject"),
                                (SupportsMainJoRun) this.create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                                (SupportsMainJoRun) this.create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                                replicationLockResources,
                                (SupportsMainJoRun) this.create(type, "ApplySavepointPolicyToTargetObject")
                        ),
                        // post
                        CollectionUtils.arlm(
                            (SupportsPostJoRun) replicationDataCopy
                        )
                );
            // Every action type other than RUN is rejected with FeatureNotSupportedException.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
