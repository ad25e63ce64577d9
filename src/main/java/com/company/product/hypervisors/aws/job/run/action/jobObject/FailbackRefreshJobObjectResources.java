package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractRefreshJobObjectResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes, before an EC2 failback, the instance the failover launched (what is copied back) and
 * the instance the failback returns to (the job object's target).
 */
@Component(FailbackRefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class FailbackRefreshJobObjectResources extends AbstractRefreshJobObjectResources {

    public static final String BEAN_NAME = "AwsFailbackRefreshJobObjectResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    /**
     * The failover instance found by the step before; else the one recorded on the replica image.
     */
    @Override
    protected String getSourceVid(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        if (context.getFailoverTargetVid() != null) {
            return context.getFailoverTargetVid();
        }
        Object source = InventoryUtils.get(gr, context.getSourceObject().getSourceVid());
        return source instanceof Ami ami ? ami.getFailoverTargetVid() : null;
    }

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }
}
