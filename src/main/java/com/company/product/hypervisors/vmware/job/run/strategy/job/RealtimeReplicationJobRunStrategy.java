/*
 * Supplies the job runner with the steps of a VMware real-time replication job. At startup the
 * bean registers itself under the real-time replication job type and the VMware hypervisor type.
 * When a job runs, getJobActions returns two ordered lists of actions, one for the main run and
 * one for the post run, all built by create with the REAL_TIME_REPLICATION activity. The lock and
 * job-state actions are single objects placed in both lists.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmwareRealtimeReplicationJobRunStrategy")
public class RealtimeReplicationJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Spring calls this once, after the bean is built and its dependencies are injected, so the
     * inherited jobRunnerService and beanFactory are available here.
     */
    @PostConstruct
    private void init() {
        // Registers the container's bean for this name rather than this, so the runner holds
        // whatever object Spring exposes under that name, which may be a proxy.
        jobRunnerService
                .register(Job.TYPE.REAL_TIME_REPLICATION, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Each call builds new actions through create: six main-run steps and then five post-run
     * steps.
     */
    @Override
    public GetJobActionsResponse getJobActions(final JobRunContext context) {

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
        // Kept in a variable so the same instance goes into both lists; whatever it records during
        // the main run is then still there in the post run, while a second create call might yield
        // a separate object.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");

        // Each cast is checked at runtime; if a created action lacks SupportsMainRun or
        // SupportsPostRun, this throws ClassCastException before any response is built.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "WaitForTransporterJournalServiceDeployment"),
                        (SupportsMainRun) create(type, "RunRealtimeReplicationActions")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );
    }
}
