/*
 * Reads the job object's source, which is the replica image vid, and its target, which is the
 * instance the failback launched as set up by FailbackInitJobObject. In a single inventory write,
 * it repoints the replication job object and clears the image's failover vid. The replication job
 * object comes from the run context when set, and otherwise from a service lookup by image vid.
 * The result is skipped when no launched instance exists or no replication job object is found,
 * and succeeded otherwise. Exceptions are reported as retryable failures.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsInstanceJobService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After an EC2 failback launched the instance again, points the replication job that keeps the
 * replica image at it: the job object's source becomes the instance the failback launched (its
 * replication state starts anew, as the instance is a new one), and the image no longer names a
 * failover instance. Without a replication job keeping the image there is nothing to point.
 */
@Component(ReconfigureReplicationJob.BEAN_NAME)
@Scope("prototype")
public class ReconfigureReplicationJob extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "AwsReconfigureReplicationJob";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Autowired
    private AwsInstanceJobService awsInstanceJobService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            // The reattached copy is only read, outside the write block, for its two vids.
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            String amiVid = sourceObject.getSourceVid();
            String instanceVid = sourceObject.getTargetVid();
            // A null target or a target that is not an EC2 instance leaves everything unchanged,
            // including the image's failover vid.
            if (instanceVid == null || !(InventoryUtils.get(gr, instanceVid) instanceof Ec2Instance)) {
                return RunJobObjectActionResponse.skipped("no instance was launched by the failback");
            }
            // The service lookup runs only when the context holds no replication job object.
            JobObject replicationJobObject = context.getReplicationJobObject() != null ? context.getReplicationJobObject()
                    : awsInstanceJobService.findReplicationJobObject(amiVid);
            // A one-element array, because a lambda can capture only effectively final locals. It
            // is set inside the write and read after it.
            boolean[] changed = new boolean[1];
            gr.write(() -> {
                if (replicationJobObject != null) {
                    // Reattached inside the write so that the save applies to the current stored
                    // object.
                    JobObject jo = gr.reattach(replicationJobObject);
                    // Only changed when the source differs. A rerun after success finds it already
                    // pointed at the instance, so changed stays false and no message is logged.
                    if (!instanceVid.equals(jo.getSourceVid())) {
                        jo.setSourceVid(instanceVid);
                        jo.setCustomState(null);
                        gr.save(jo);
                        changed[0] = true;
                    }
                }
                // This runs even when no replication job object was found. The image's failover
                // vid is cleared before the skipped result below.
                Object source = InventoryUtils.get(gr, amiVid);
                // Saved only when a failover vid is set, so a rerun writes nothing.
                if (source instanceof Ami ami && ami.getFailoverTargetVid() != null) {
                    ami.setFailoverTargetVid(null);
                    gr.save(ami);
                }
            });
            // Skipped, even though the image's failover vid may already have been cleared in the
            // write above.
            if (replicationJobObject == null) {
                return RunJobObjectActionResponse.skipped("no replication job keeps " + amiVid);
            }
            if (changed[0]) {
                alerter.info("replication job object " + replicationJobObject.getId() + " now replicates " + instanceVid);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
