package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.JobSlotService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.JobSaveSlotFailedAlarm;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.operations.SaveJobOperation;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the run (and after the job lock is released), applies the save of the job that was asked
 * for while the job ran and waited in the job's save slot. The licence compliance of the saved job
 * is checked as after any save. When the save fails, an alarm tells the user the edit was lost; the
 * run's result stays.
 */
@Component(ApplySaveSlot.BEAN_NAME)
@Scope("prototype")
public class ApplySaveSlot extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplySaveSlot";

    @Autowired
    private JobSlotService jobSlotService;

    @Autowired
    private SaveJobOperation saveJobOperation;

    @Autowired
    private LicensingService licensingService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        Job job = context.getJob();
        SaveJobRequest parked = jobSlotService.takeSave(job.getId());
        if (parked == null) {
            return RunJobActionResponse.skipped();
        }
        try {
            saveJobOperation.run(parked.setOrigin(SaveJobRequest.SAVE_ORIGIN.SAVE_SLOT));
            licensingService.checkJobLicenseCompliance(job.getId());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobSaveSlotFailedAlarm(job));
            return RunJobActionResponse.skipped(Utils.getDescription(t));
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
