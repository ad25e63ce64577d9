package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Puts the schedules of the jobs on the tenant's scheduler and hands a run to the run engine
 * (JobExecutionService) when a schedule is due. Only enabled schedules of jobs that are enabled
 * and licensed are on the scheduler; triggered schedules (run after another job) are started by
 * JobEventHandlingService when that job finishes.
 */
@Service
public class JobSchedulingService {

    private static final String SCHEDULE_UUID_PREFIX = "job-schedule-";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Uuid of the scheduler entry of a job schedule.
     */
    public static String toScheduleUuid(JobScheduleProperties schedule) {
        return SCHEDULE_UUID_PREFIX + schedule.getId();
    }

    /**
     * Puts every job of the tenant on the scheduler.
     */
    public void scheduleAll() throws Exception {
        List<Job> jobs = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) gr.getAll(Job.class);
            }
        });
        for (Job job : jobs) {
            try {
                schedule(job);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Takes the job's schedules off the scheduler and puts back the ones that apply now (after
     * an edit, an enable or a disable).
     */
    public void schedule(Job job) throws Exception {
        gr.write(() -> {
            Job localJob = gr.reattach(job);
            boolean active = localJob.getEnabledForProcessing();
            DateTime now = DateTime.now();
            for (JobScheduleProperties properties : localJob.getJobSchedules()) {
                scheduleService.remove(toScheduleUuid(properties));
                if (!active || !Boolean.TRUE.equals(properties.getEnabled()) || properties.isTrigger()) {
                    properties.setNextRun(null);
                    continue;
                }
                Schedule schedule = toSchedule(properties);
                properties.setNextRun(schedule.getNextRun(now));
                final Long jobId = localJob.getId();
                final Long scheduleId = properties.getId();
                scheduleService.add(schedule, BasicAccountInfo.createSystem(),
                        (s, plannedTime) -> onScheduleDue(jobId, scheduleId, plannedTime));
                gr.save(properties);
            }
        });
    }

    /**
     * Takes the given schedules of the job off the scheduler (the job, or the schedules, are
     * being removed).
     */
    public void remove(Job job, List<JobScheduleProperties> schedules) {
        if (schedules == null) {
            return;
        }
        for (JobScheduleProperties schedule : schedules) {
            scheduleService.remove(toScheduleUuid(schedule));
        }
        alerter.l7info(Options.prefixedBy(job), "services.job.schedules.removed", schedules.size());
    }

    /**
     * Hands the scheduled run to the run engine. A job that was disabled or removed meanwhile is
     * not run. Returns whether a run was queued.
     */
    boolean onScheduleDue(Long jobId, Long scheduleId, DateTime plannedTime) throws Exception {
        return Boolean.TRUE.equals(gr.writeAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.get(Job.class, jobId);
                JobScheduleProperties properties = gr.get(JobScheduleProperties.class, scheduleId);
                if (job == null || properties == null || !job.getEnabledForProcessing()
                        || !Boolean.TRUE.equals(properties.getEnabled())) {
                    return (T) Boolean.FALSE;
                }
                queueScheduledRun(job, properties, plannedTime);
                Schedule schedule = toSchedule(properties);
                properties.setPreviousNextRun(plannedTime);
                properties.setNextRun(schedule.getNextRun(plannedTime));
                gr.save(properties);
                return (T) Boolean.TRUE;
            }
        }));
    }

    /**
     * Queues a scheduled run of the job for the schedule. A schedule with an end of window gives
     * the run a deadline: a run that cannot start before the window closes is dropped.
     */
    public void queueScheduledRun(Job job, JobScheduleProperties properties, DateTime plannedTime) {
        DateTime deadline = null;
        if (properties.getEndTime() != null && plannedTime != null) {
            DateTime end = plannedTime.withTime(properties.getEndTime().toLocalTime().getHour(),
                    properties.getEndTime().toLocalTime().getMinute(), 0, 0);
            deadline = end.isAfter(plannedTime) ? end : end.plusDays(1);
        }
        JobRunTask task = new JobRunTask()
                .setType(JobRunTask.TYPE.RUN)
                .setJob(job)
                .setAccountInfo(BasicAccountInfo.createSystem())
                .setInitiatedByInfo(BasicAccountInfo.createSystem())
                .setScheduled(true)
                .setJobScheduleId(properties.getId())
                .setDeadline(deadline)
                .setRunType(JobRunTask.RUN_TYPE.ALL)
                // the schedule's own retention holds for a job that keeps schedule retention
                .setCustomKeepSavepointCount(job.getScheduleRetention() ? properties.getCustomKeepSavepointCount() : null)
                .setCustomKeepSavepointType(properties.getCustomKeepSavepointType());
        alerter.l7info(Options.prefixedBy(job), "services.job.schedule.due", properties.getScheduleName());
        jobExecutionService.queue(task);
    }

    /**
     * The scheduler entry of a job schedule.
     */
    public Schedule toSchedule(JobScheduleProperties properties) {
        return new Schedule()
                .setUuid(toScheduleUuid(properties))
                .setName(properties.getScheduleName() == null ? toScheduleUuid(properties) : properties.getScheduleName())
                .setType(properties.getType())
                .setStartTime(properties.getStartTime())
                .setEndTime(properties.getEndTime())
                .setEvery(properties.getEvery())
                .setEveryType(properties.getEveryType())
                .setOn(properties.getOn())
                .setTimezone(properties.resolveTimezone())
                .setReferenceTime(properties.getEffectiveDate() == null ? DateTime.now() : properties.getEffectiveDate())
                .setEffectiveDate(properties.getEffectiveDate())
                .setMonthlyEveryType(properties.getMonthlyEveryType())
                .setDayOfWeek(properties.getDayOfWeek())
                .setDayOfMonth(properties.getDayOfMonth())
                .setMonth(properties.getMonth())
                .setTriggerEvents(properties.getTriggerEvents())
                .setTriggerRunType(properties.getTriggerRunType())
                .setTriggerItem(properties.getTriggerItem())
                .setTriggerItemSchedule(properties.getTriggerItemSchedule());
    }

    /**
     * The schedules whose trigger item is the job (by vid) and that react to the outcome.
     */
    public List<JobScheduleProperties> getTriggeredSchedules(String jobVid, ScheduleConstants.TriggerEvent outcome) {
        List<JobScheduleProperties> result = new ArrayList<>();
        for (JobScheduleProperties properties : gr.getMultipleByAttribute(JobScheduleProperties.class, null,
                "triggerItem", jobVid, JobScheduleProperties.ENABLED_FIELD, Boolean.TRUE)) {
            ScheduleConstants.TriggerEvent[] events = properties.getTriggerEvents();
            if (events == null || events.length == 0) {
                result.add(properties);
                continue;
            }
            for (ScheduleConstants.TriggerEvent event : events) {
                if (event == outcome) {
                    result.add(properties);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Retention end of a savepoint created at the given time when its schedule keeps savepoints
     * for a number of days, weeks, months or years. Null when the schedule has no such setting.
     */
    public DateTime calcRetentionDateBaseOnCustomRetentionInfo(DateTime created,
                                                              JobScheduleConstants.CustomKeepSavepointType type,
                                                              Integer count) {
        if (created == null || type == null || count == null) {
            return null;
        }
        switch (type) {
            case DAYS:
                return created.plusDays(count);
            case WEEKS:
                return created.plusWeeks(count);
            case MONTHS:
                return created.plusMonths(count);
            case YEARS:
                return created.plusYears(count);
            default:
                return null;
        }
    }
}
