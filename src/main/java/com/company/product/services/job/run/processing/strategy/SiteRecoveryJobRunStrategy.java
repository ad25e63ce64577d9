package com.company.product.services.job.run.processing.strategy;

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

/**
 * Job-level workflow of a site recovery job. The job has no job objects of its own: its site
 * recovery actions (failover, failback, start/stop VMs...) run in order under RunSiteRecoveryActions,
 * each by the action strategy of its type, which knows the hypervisor. The job workflow is the
 * same for every hypervisor type, so it is registered for all.
 */
@Component("SiteRecoveryJobRunStrategy")
public class SiteRecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        JobRunStrategy self = (JobRunStrategy) beanFactory.getBean(beanName);
        for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
            jobRunnerService.register(Job.TYPE.SITE_RECOVERY, hvType, self);
        }
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.SITE_RECOVERY;

        // Shared by both lists, so the post run of each pairs with its own main run.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        return new GetJobActionsResponse(
                CollectionUtils.arl(new SupportsMainRun[]{
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        // the plugin job service of the job's hypervisor, for the data copies of its failovers and failbacks
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunSiteRecoveryActions")
                }),
                CollectionUtils.arl(new SupportsPostRun[]{
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                }));
    }
}
