package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of an EC2 failover: launches an instance from the replica image (the job
 * object's source) in the replica's region. The launched instance becomes the failover target of
 * the run context, which the next step records on the image (and a test failover removes again).
 */
@Component(RecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractInstanceRecoveryDataCopy {

    public static final String BEAN_NAME = "AwsRecoveryVmDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.SITE_RECOVERY);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected String getImageVid(JobObjectRunContext context) {
        return context.getSourceObject().getSourceVid();
    }

    @Override
    protected void applyRecoveredInstance(JobObjectRunContext context, Ec2Instance instance) {
        context.setFailoverTargetVid(InventoryTypeService.toVid(instance));
    }
}
