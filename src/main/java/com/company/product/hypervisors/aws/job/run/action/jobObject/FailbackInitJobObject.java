package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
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
 * Sets up what an EC2 failback returns to, from what the replica image keeps of the original
 * instance: the region (when the job object names none), the instance name, type and key pair
 * (when not chosen for the failback). The instance the failback replaces is its target while it
 * still exists; a target that is gone is dropped, and the failback launches a new instance. A
 * failback without a region to go back to cannot run. The steps after it take the object as saved here.
 */
@Component(FailbackInitJobObject.BEAN_NAME)
@Scope("prototype")
public class FailbackInitJobObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "AwsFailbackInitJobObject";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            String[] missing = new String[1];
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                Ami ami = InventoryUtils.getExisting(gr, local.getSourceVid());
                OriginalInfo original = ami.getOriginalInfo();
                if (original != null) {
                    if (local.getTargetLuVid() == null) {
                        local.setTargetLuVid(original.getLuVid());
                    }
                    if (local.getTargetName() == null) {
                        local.setTargetName(original.getName());
                    }
                    if (local.getTargetInstanceType() == null) {
                        local.setTargetInstanceType(original.getInstanceType());
                    }
                    if (local.getTargetKeyPairVid() == null) {
                        local.setTargetKeyPairVid(original.getKeyPairVid());
                    }
                    if (local.getTargetVid() == null && original.getVid() != null) {
                        local.setTargetVid(original.getVid());
                    }
                }
                if (local.getTargetVid() != null && !(InventoryUtils.get(gr, local.getTargetVid()) instanceof Ec2Instance)) {
                    alerter.info("the instance " + local.getTargetVid() + " a failback of " + ami.getName() + " returns to is gone, a new one is launched");
                    local.setTargetVid(null);
                }
                Object region = local.getTargetLuVid() == null ? null : InventoryUtils.get(gr, local.getTargetLuVid());
                if (!(region instanceof Region)) {
                    missing[0] = local.getTargetLuVid() == null ? ami.getName() : local.getTargetLuVid();
                }
                gr.save(local);
                context.setSourceObject(local);
            });
            if (missing[0] != null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", missing[0])).setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
