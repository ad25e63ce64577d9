/*
 * Enables or disables a job and records the change. Inside one write transaction it reattaches the
 * job, refuses to enable an unlicensed job, and stops every run of a job being disabled. In the
 * same transaction it sets the enabled flag, enabled-since time and disable reason, resets
 * schedules, saves, and toggles the job's alarms. Only after the transaction does it post a
 * `JobEnabledEvent` or `JobDisabledEvent` and write a log line. Every failure reaches the caller
 * as `JobServiceException`, so the license refusal thrown inside the transaction arrives wrapped
 * in a second one.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.events.JobDisabledEvent;
import com.company.product.services.job.management.core.events.JobEnabledEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EnableJobOperation {

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private EventService eventService;


    /**
     * Only delegates; the reason is stored and reported even when enabling.
     */
    public void run(final Job job, final boolean doEnable, final Job.DISABLE_REASON reason) throws JobServiceException {
        setEnabledStateNoScheduling(job, doEnable, reason);
    }

    private void setEnabledStateNoScheduling(final Job job, final boolean doEnable, final Job.DISABLE_REASON reason)
        throws JobServiceException {

        try {
            gr.write(() -> {
                Job localJob = gr.reattach(job);
                // Only enabling checks the license; disabling an unlicensed job goes ahead.
                if (doEnable && (!localJob.getLicensed())) {
                    throw new JobServiceException(Lang.get("services.job.cannot.enable"));
                }

                // The stop carries a stop reason mapped from the disable reason, plus a message
                // key built from that reason.
                if (!doEnable) {
                    jobExecutionService.stopJob(localJob, JobRunTask.STOP_TYPE.ALL, null,
                        toStopJobReason(reason), Lang.toKey("services.job.disable.reason", reason));
                }
                // Enabling stamps the current time and disabling clears it to null; the reason is
                // stored in both cases.
                localJob.setEnabled(doEnable).
                         setEnabledSince(doEnable ? DatetimeUtils.getCurrentDatetime() : null).
                         setDisableReason(reason).
                         resetSchedules();

                gr.save(localJob);

                // whether reason is auto or user-driven, we need to set the state of each
                // alarm to be in line with job state
                eventService.toggleJobAlarms(!doEnable, job.getId());
            });

            // done after transaction is finished
            createEvent(job, doEnable, reason);
            // `String.valueOf` turns a null reason into the text "null" rather than failing.
            logInfo(job, doEnable, reason);
        }
        catch (Throwable t) {
            // Also catches the `JobServiceException` thrown inside the write lambda, so it is
            // wrapped again.
            throw new JobServiceException(t);
        }
    }

    /**
     * The descriptor comes from the job's type, target storage type and hypervisor type;
     * `doEnable` picks which event class is posted.
     */
    private void createEvent(Job job, boolean doEnable, Job.DISABLE_REASON reason) {
        JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
            job.getHvType(), null);

        if (doEnable) {
            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobEnabledEvent(job, descriptor, reason));
        } else {
            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobDisabledEvent(job, descriptor, reason));
        }
    }

    private void logInfo(Job job, boolean doEnable, Job.DISABLE_REASON reason) {
        alerter.l7info(Options.prefixedBy(job), doEnable ? "services.job.state.enabled" : "services.job.state.disabled",
            String.valueOf(reason));
    }

    /**
     * Used only on the disable path. `USER` maps to `MANUAL`, `TENANT_DISABLE` keeps its name, and
     * `AUTO`, `TENANT_ENABLE` and `NONE` all map to `AUTO`.
     */
    private JobRunTask.STOP_REASON toStopJobReason(Job.DISABLE_REASON originalReason) {
        return switch (originalReason) {
            case AUTO, TENANT_ENABLE, NONE -> JobRunTask.STOP_REASON.AUTO;
            case USER -> JobRunTask.STOP_REASON.MANUAL;
            case TENANT_DISABLE -> JobRunTask.STOP_REASON.TENANT_DISABLE;
        };
    }

}
