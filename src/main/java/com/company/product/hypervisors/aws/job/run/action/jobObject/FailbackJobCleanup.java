/*
 * Does all its work in one run method that shares two values with the other failback steps through
 * the run context: the temporary image vid, which it reads and then clears, and the failover
 * instance vid, which FailbackGetReplicaVm stores earlier. With neither value set, nothing is
 * removed and the step still succeeds. Any exception from the lookups or removals is logged and
 * reported as a failure the runner may retry.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsInstanceJobService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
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
 * Before an EC2 failback copies data, removes what an earlier attempt left: the temporary image an
 * interrupted failback copy made (kept in the run context; it is removed from AWS and the
 * inventory so the copy starts anew) and the temporary snapshots of the failover instance.
 */
@Component(FailbackJobCleanup.BEAN_NAME)
@Scope("prototype")
public class FailbackJobCleanup extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "AwsFailbackJobCleanup";

    /**
     * Failback and site recovery jobs only. For any other job type, whatever the assertion in run
     * throws is caught and reported by the catch block.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    /**
     * Used only to remove the temporary image. Snapshot removal goes through the pre-conditions
     * service below.
     */
    @Autowired
    private AwsInstanceJobService awsInstanceJobService;

    @Autowired
    private JobRunPreConditionsService jobRunPreConditionsService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            // Null when no earlier attempt recorded a temporary image. A first run then goes
            // straight to the snapshot cleanup.
            String temporaryAmiVid = context.getTemporaryAmiVid();
            if (temporaryAmiVid != null) {
                // Anything that is not an Ami here, including no item at all, fails the instanceof
                // test and is not removed. The vid is still cleared below.
                Object temporary = InventoryUtils.get(gr, temporaryAmiVid);
                // Never the replica the failback copies from.
                if (temporary instanceof Ami ami && !temporaryAmiVid.equals(context.getSourceObject().getSourceVid())) {
                    alerter.info("removing the temporary image " + ami.getName() + " (" + ami.getAmiId() + ") of an earlier failback attempt");
                    awsInstanceJobService.removeImage(ami);
                }
                // Cleared whenever a vid was set, even if nothing was removed. This covers a vid
                // that named the replica itself or an item that is not an image, so the steps
                // after this one see no temporary image.
                context.setTemporaryAmiVid(null);
            }
            // A null vid, or a vid whose item is not an EC2 instance, skips snapshot cleanup
            // without failing the step.
            Object failoverInstance = context.getFailoverTargetVid() == null ? null : InventoryUtils.get(gr, context.getFailoverTargetVid());
            if (failoverInstance instanceof Ec2Instance instance) {
                // Passes the snapshot type and the instance's own instance id rather than its
                // inventory vid. RemoveSourceVmTemporarySnapshots makes the same call for a source
                // instance.
                jobRunPreConditionsService.removeSourceVmTemporarySnapshots(instance, AwsConstants.TYPE.AWS_EC2INSTANCE_SNAPSHOT,
                        instance.getInstanceId());
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // The assertion failure above is also reported as retryable here.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
