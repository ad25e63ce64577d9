/*
 * Supplies the ordered action lists for Hyper-V replica failback job runs. At startup it registers
 * the container's instance of itself with the job runner service under the replica failback job
 * type and the Hyper-V type. getJobActions then returns two lists built from actions created under
 * the failback activity: one for the main run and one for the post run. The same instances of
 * lockJob, declareJobState, runLocalExecutable and manageJobTransporterLoad are placed in both
 * lists, so each of them takes part in both phases.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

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

@Component("HypervReplicaFailbackJobRunStrategy")
public class ReplicaFailbackJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean looked up by this bean's own name rather than this, so the runner
        // holds the container-managed instance, which may differ from this when the container
        // wraps the bean.
        jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.HYPERV, (JobRunStrategy) this.beanFactory.getBean(this.beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action created below, in both lists, is tagged with the failback activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FAILBACK;

        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // applyJobEditChanges is held in a variable but appears only in the post list; the other
        // four variables appear in both lists.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");

        // Order is significant and the shared actions appear in mirrored positions: for example,
        // lockJob is first in the main list and second to last in the post list, after the report
        // and RunIctAfterJobRun steps and before ApplySaveSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl(new SupportsMainRun[]{
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                }),
                CollectionUtils.arl(new SupportsPostRun[]{
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                })
        );
    }
}
