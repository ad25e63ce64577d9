package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * First step of an EC2 failback: the job object's source is the replica image, and the instance
 * the failover launched from it (recorded on the image) is what the failback copies back. That
 * instance is put in the run context for the following steps; a replica that was never failed
 * over, or whose instance is gone, cannot be failed back.
 */
@Component(FailbackGetReplicaVm.BEAN_NAME)
@Scope("prototype")
public class FailbackGetReplicaVm extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "AwsFailbackGetReplicaVm";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            String sourceVid = context.getSourceObject().getSourceVid();
            Object source = InventoryUtils.get(gr, sourceVid);
            if (!(source instanceof Ami ami)) {
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", sourceVid)).setCanRetry(false);
            }
            String instanceVid = ami.getFailoverTargetVid();
            Object instance = instanceVid == null ? null : InventoryUtils.get(gr, instanceVid);
            if (!(instance instanceof Ec2Instance ec2)) {
                String what = instanceVid == null ? ami.getName() : instanceVid;
                alerter.warn("replica " + ami.getName() + " has no failover instance to fail back from: " + what);
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", what)).setCanRetry(false);
            }
            context.setFailoverTargetVid(instanceVid);
            context.setReplicaVmPowerState(ec2.getState() == null ? null : ec2.getPowerState());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
