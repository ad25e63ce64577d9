/*
 * For a job that restores to the original location, hands every job object to the job management
 * integration registered for the job's hypervisor type, in the order getObjects returns them.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * For a recovery to the original location, each job object takes its location from the last savepoint of its backup
 * (through the hypervisor's job management integration) before the storages are refreshed and checked.
 */
@Scope("prototype")
@Component(UpdateOriginalMetadata.BEAN_NAME)
public class UpdateOriginalMetadata extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "UpdateOriginalMetadata";
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        Job job = request.getContext().getJob();
        // Any other target location type succeeds without touching the objects.
        if (job.getJobOptions().getTargetLocationType() != JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
            return RunJobActionResponse.succeeded();
        }
        JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(job.getHvType());
        // With no integration for this hypervisor type the step still succeeds and leaves the
        // objects as they are.
        if (integration != null) {
            // Nothing here catches an exception from the integration; it leaves run() at that
            // object, so later objects are not passed.
            for (JobObject jo : job.getObjects()) {
                integration.updateOriginalLocationByLastSavepoint(job.getType(), jo);
            }
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * Counts as one unit of workflow progress.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
