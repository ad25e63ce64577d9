/*
 * Does all its work in one run method. It checks the job type and the source type, loads the
 * instance the job object names, and hands it, with the snapshot type and its instance id, to the
 * pre-conditions service. FailbackJobCleanup makes the same service call for a failover instance.
 * Anything thrown here, including a failed check, is logged and reported as a retryable failure.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before an EC2 instance is backed up or replicated, removes the temporary snapshots an earlier
 * run of the plugin left of it (recorded as volatile objects of the instance). Removal problems
 * are only logged: the run goes on and a snapshot left is removed later.
 */
@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "AwsRemoveSourceVmTemporarySnapshots";

    /**
     * Backup and replication jobs only. Failback reaches the same service call through
     * FailbackJobCleanup instead.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);
    /**
     * EC2 instances only. Any other source type fails the check in run.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(AwsConstants.TYPE.AWS_EC2INSTANCE);

    @Autowired
    private JobRunPreConditionsService jobRunPreConditionsService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = request.getContext().getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            // Loaded with getExisting, so the source vid is taken to name an instance that is in
            // the inventory.
            Ec2Instance instance = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // Passes the instance's instance id, not its inventory vid, together with the snapshot
            // type.
            jobRunPreConditionsService.removeSourceVmTemporarySnapshots(instance, AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT,
                    instance.getInstanceId());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Whether removal problems reach this catch depends on the service. The step itself
            // reports any exception as retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
