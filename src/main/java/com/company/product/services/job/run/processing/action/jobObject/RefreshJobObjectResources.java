package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the source VM and the target VM (replica, recovered VM) of a job object of any job type before the job
 * works on them. Sources that are not VMs (backup objects of recoveries, for example) are not refreshed here.
 */
@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class RefreshJobObjectResources extends AbstractRefreshJobObjectResources {

    public static final String BEAN_NAME = "RefreshJobObjectResources";

    @Override
    protected String getSourceVid(RunJobObjectActionRequest request) {
        return request.getContext().getSourceObject().getSourceVid();
    }

    /**
     * Every job type (no check).
     */
    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return null;
    }
}
