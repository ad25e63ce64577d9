/*
 * Defines the job-level action sequence for Oracle RMAN database recovery jobs, and registers it
 * with the job runner service under the recovery job type and the Oracle RMAN hypervisor type
 * after bean construction. The main run matches the backup job strategy step for step, but under
 * the recover-backup activity. The post run is shorter and holds only the local executable, job
 * state, job report and lock actions.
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

@Component(value = "OracleRmanRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_ORACLE_DATABASE, CommonConstants.HvType.ORACLERMAN,
                (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
        // These three instances go into both lists, so the main run and the post run call the same
        // objects, with the post run taking them in reverse order.
        JobAction LOCK_JOB_ACTION = create(type, "LockJob");
        JobAction DECLARE_JOB_STATE_ACTION = create(type, "DeclareJobState");
        JobAction RUN_LOCAL_EXECUTABLE_ACTION = create(type, "RunLocalExecutable");

        // Unlike the backup job, the post run has no RunIctAfterJobRun, ApplySaveSlot or
        // ApplyMergeJobSlot steps.
        return new GetJobActionsResponse(
                CollectionUtils.arl(new SupportsMainRun[]{
                        (SupportsMainRun) LOCK_JOB_ACTION,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) DECLARE_JOB_STATE_ACTION,
                        (SupportsMainRun) RUN_LOCAL_EXECUTABLE_ACTION,
                        (SupportsMainRun) create(type, "RunExecutionSteps")}),
                CollectionUtils.arl(new SupportsPostRun[]{(SupportsPostRun) RUN_LOCAL_EXECUTABLE_ACTION, (SupportsPostRun) DECLARE_JOB_STATE_ACTION,
                        (SupportsPostRun) create(type, "SendJobReport"), (SupportsPostRun) LOCK_JOB_ACTION}));
    }
}
