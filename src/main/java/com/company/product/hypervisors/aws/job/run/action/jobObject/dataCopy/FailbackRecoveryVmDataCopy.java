package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The second data copy of an EC2 failback: launches the instance again from the temporary image
 * the failback replication copy made of the failover instance (in the region the failback returns
 * to). The launched instance becomes the job object's target, which the replication job is then
 * pointed at.
 */
@Component(FailbackRecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackRecoveryVmDataCopy extends AbstractInstanceRecoveryDataCopy {

    public static final String BEAN_NAME = "AwsFailbackRecoveryVmDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected String getImageVid(JobObjectRunContext context) {
        return context.getTemporaryAmiVid();
    }

    @Override
    protected void applyRecoveredInstance(JobObjectRunContext context, Ec2Instance instance) throws Exception {
        String instanceVid = InventoryTypeService.toVid(instance);
        SourceObject sourceObject = context.getSourceObject();
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            local.setTargetVid(instanceVid);
            gr.save(local);
        });
        sourceObject.setTargetVid(instanceVid);
    }
}
