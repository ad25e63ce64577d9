package com.company.product.services.job.management.core.operations;

import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Changes to the schedules of an existing job made on behalf of another job.
 */
@Component
public class ManageJobOperation extends AbstractJobManagementOperation {

    /**
     * Resets schedules whose trigger is gone (the job they ran after is being removed): each one
     * loses its trigger and is disabled, since it can no longer fire. The job is then put back on
     * the scheduler with its remaining schedules.
     */
    public void resetSchedules(Job job, List<JobScheduleProperties> schedules) throws JobServiceException {
        try {
            Set<Long> ids = new HashSet<>();
            for (JobScheduleProperties schedule : schedules) {
                ids.add(schedule.getId());
            }
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                for (JobScheduleProperties schedule : localJob.getJobSchedules()) {
                    if (!ids.contains(schedule.getId())) {
                        continue;
                    }
                    alerter.l7info(Options.prefixedBy(localJob), "services.job.schedule.trigger.reset",
                            schedule.getScheduleName(), schedule.getTriggerItem());
                    schedule.setTriggerItem(null);
                    schedule.setTriggerItemSchedule(null);
                    schedule.setNextTriggeredRun(null);
                    schedule.setEnabled(false);
                    schedule.setLastUpdated(DatetimeUtils.getCurrentDatetime());
                }
                gr.save(localJob);
            });
            jobSchedulingService.schedule(job);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }
}
