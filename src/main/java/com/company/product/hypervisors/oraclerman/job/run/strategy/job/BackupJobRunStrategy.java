/*
 * Defines the job-level action sequence for Oracle RMAN backup jobs, and registers itself with the
 * job runner service under the backup job type and the Oracle RMAN hypervisor type once Spring has
 * built the bean. getJobActions returns two ordered lists, one for the main run and one for the
 * post run. It passes the same lock, job-state and local-executable action instances to both
 * phases. The post run visits those three shared instances in the reverse of their main-run order.
 */
package com.company.product.hypervisors.oraclerman.job.run.strategy.job;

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

@Component(value = "OracleRmanBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the object the bean factory holds under this bean's name rather than this raw
        // instance, so any container proxy around the strategy is what the runner receives; the
        // cast fixes the argument's static type for register.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.ORACLERMAN, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        // actions shared between the main run and the post run
        JobAction LOCK_JOB_ACTION = create(type, "LockJob");
        JobAction DECLARE_JOB_STATE_ACTION = create(type, "DeclareJobState");
        JobAction RUN_LOCAL_EXECUTABLE_ACTION = create(type, "RunLocalExecutable");
        // The main run locks the job, creates the execution steps, declares the job state, runs
        // the local executable and then runs the steps. Each cast throws ClassCastException if the
        // created action does not implement that phase's interface.
        return new GetJobActionsResponse(
                CollectionUtils.arl(new SupportsMainRun[]{
                        (SupportsMainRun) LOCK_JOB_ACTION,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) DECLARE_JOB_STATE_ACTION,
                        (SupportsMainRun) RUN_LOCAL_EXECUTABLE_ACTION,
                        (SupportsMainRun) create(type, "RunExecutionSteps")}),
                CollectionUtils.arl(new SupportsPostRun[]{(SupportsPostRun) RUN_LOCAL_EXECUTABLE_ACTION, (SupportsPostRun) DECLARE_JOB_STATE_ACTION,
                        (SupportsPostRun) create(type, "SendJobReport"), (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) LOCK_JOB_ACTION, (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")}));
    }
}
