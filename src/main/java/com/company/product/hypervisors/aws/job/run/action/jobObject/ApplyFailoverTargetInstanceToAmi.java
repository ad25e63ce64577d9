package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a failover launched an instance from a replica image, records that instance on the image
 * (its failover target): a later failback copies from it, and ICT follows it. The instance is the
 * one the failover data copy left in the job object's run context.
 */
@Component(ApplyFailoverTargetInstanceToAmi.BEAN_NAME)
@Scope("prototype")
public class ApplyFailoverTargetInstanceToAmi extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ApplyFailoverTargetInstanceToAmi";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.SITE_RECOVERY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            String instanceVid = context.getFailoverTargetVid();
            if (instanceVid == null) {
                // The data copy did not launch an instance (or was not run): the failover fails here, as the replica
                // would else be marked failed over with no instance to fail back from (a TEST site recovery skips this step).
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", "failover instance"))
                        .setCanRetry(false);
            }
            SourceObject sourceObject = context.getSourceObject();
            boolean[] recorded = new boolean[1];
            gr.write(() -> {
                Object source = InventoryUtils.get(gr, gr.reattach(sourceObject).getSourceVid());
                Object instance = InventoryUtils.get(gr, instanceVid);
                if (source instanceof Ami ami && instance instanceof Ec2Instance) {
                    ami.setFailoverTargetVid(instanceVid);
                    gr.save(ami);
                    recorded[0] = true;
                }
            });
            if (!recorded[0]) {
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", instanceVid)).setCanRetry(false);
            }
            alerter.info("failover instance " + instanceVid + " recorded on replica " + sourceObject.getSourceVid());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
