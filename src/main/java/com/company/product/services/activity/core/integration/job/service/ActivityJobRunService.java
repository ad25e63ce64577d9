/*
 * Mirrors job executions as JOB_RUN activities and carries out activity-level commands on the jobs
 * behind them. Job events arrive through private listener methods. A running event creates a
 * RUNNING activity with a new ActivityJobRun. Skipped-schedule events first create a job execution
 * and then a SKIPPED activity. Succeeded, stopped and failed events update the linked activity's
 * status, and execution removal deletes the matching ActivityJobRun records. The public methods
 * resolve an activity id to its ActivityJobRun, then to the referenced JobExecution, before
 * acting; every method wraps any Throwable in ActivityJobRunServiceException.
 */
package com.company.product.services.activity.core.integration.job.service;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionRunningEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.events.EventJoex35;
import com.company.product.services.job.management.core.events.ScheduledRunSkippedAlreadyRunningEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityJobRunService {

	@Autowired @Qualifier("AlerterJobs") private Alerter alerter;
	@Autowired private GenericResolver gr;
	@Autowired private ActivityService activityService;
    @Autowired private JobService jobService;
    @Autowired private ActivityJobRunDao activityJobRunDao;
    @Autowired private SiteRecoveryActionService siteRecoveryActionService;
    @Autowired private JobExecutionService jobExecutionService;


    @PostConstruct
	private void init() {
		alerter.addListenersForInstance(this);
	}


    /**
     * The activity name and item count depend on the job type. Site recovery runs use a separate
     * name key for test runs and count the job's site recovery actions; every other type counts
     * the JobObject records whose job attribute is this job. The activity starts at the
     * execution's added time. It is attributed to SCHEDULE when the event is scheduled and to USER
     * otherwise, along with the initiating user id.
     */
    @EventListener
    private void onJobExecutionRunningEvent(JobExecutionRunningEvent event) throws ActivityJobRunServiceException {
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, event.getJobExecutionId());
            String name;
            int itemCount;
            Job job = gr.get(Job.class, event.getJobInfo().getJobId());
            switch (job.getType()) {
                case SITE_RECOVERY -> {
                    if (!jobExecution.isTestSiteRecovery()) {
                        name = Lang.get("activity.site.recovery.run.name", jobExecution.getName());
                    } else {
                        name = Lang.get("activity.site.recovery.test.name", jobExecution.getName());
                    }

                    // Catching here means a failed action lookup only sets the count to 0 instead
                    // of aborting activity creation.
                    try {
                        itemCount = siteRecoveryActionService.getByJob(job).size();
                    } catch(SiteRecoveryActionServiceException e) {
                        itemCount = 0;
                    }
                }
                default -> {
                    name = Lang.get("activity.jobrun.name", jobExecution.getName());
                    itemCount = gr.getInstanceCount(JobObject.class, null, "job", job);
                }
            }

            // The activity field is left unset; the new object is handed to
            // activityService.createNew together with the activity data.
            ActivityJobRun activityJobRun = new ActivityJobRun()
                    .setJobExecutionId(event.getJobExecutionId())
                    .setItemCount(itemCount);
            Activity.INITIATOR initiator = event.isScheduled() ? Activity.INITIATOR.SCHEDULE : Activity.INITIATOR.USER;
            activityService.createNew(name, Activity.TYPE.JOB_RUN, Activity.STATUS.RUNNING, jobExecution.getAdded(), activityJobRun, initiator, event.getInitiatedByUserId());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * Both skip events feed the same handler and differ only in which getter supplies the schedule
     * name.
     */
    @EventListener
    private void onScheduledRunSkippedHigherPriorityScheduleEvent(EventJoex35 event) throws ActivityJobRunServiceException {
	    handleCreateDataForSkippedJobRun(event.getJob(), event.getJobScheduleName(), event.getSkippedJobRunEventInfo());
    }


    @EventListener
    private void onScheduledRunSkippedAlreadyRunningEvent(ScheduledRunSkippedAlreadyRunningEvent event) throws ActivityJobRunServiceException {
        handleCreateDataForSkippedJobRun(event.getJob(), event.getScheduleName(), event.getSkippedJobRunEventInfo());
    }


    /**
     * Succeeded, stopped and failed events map to COMPLETED, STOPPED and FAILED. Only the failed
     * event supplies a reason, taken from its reason's toString.
     */
    @EventListener
    private void onJobExecutionSucceededEvent(JobExecutionSucceededEvent event) throws ActivityJobRunServiceException {
        try {
            updateStatus(event.getJobExecutionId(), Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    @EventListener
    private void onJobExecutionStoppedEvent(JobExecutionStoppedEvent event) throws ActivityJobRunServiceException {
        try {
            updateStatus(event.getJobExecutionId(), Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    @EventListener
    private void onJobExecutionFailedEvent(JobExecutionFailedEvent event) throws ActivityJobRunServiceException {
        try {
            updateStatus(event.getJobExecutionId(), Activity.STATUS.FAILED, event.getReason().toString());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    @EventListener
    private void onJobExecutionRemovedEvent(JobExecutionsRemovedEvent event) throws ActivityJobRunServiceException {

        try {
            // A null or empty id list returns before anything is logged or read.
            if(event.getJobExecutionIdList() == null || event.getJobExecutionIdList().isEmpty()) {
                return;
            }

            alerter.l7info("activity.jobrun.removing.after.je.removal");

            // A one-element array is used because a lambda can only assign into an effectively
            // final holder, not into a local variable.
            List<Long>[] activityJobRunIds = new List[1];
            gr.read(() -> activityJobRunIds[0] = activityJobRunDao.getActivityJobRunIds(event.getJobExecutionIdList()));

            int total = activityJobRunIds[0].size();

            // Each id gets its own gr.write call. An id whose record no longer resolves is skipped
            // rather than treated as an error.
            for(int i = 0; i < total; i++) {

                Long id = activityJobRunIds[0].get(i);
                // Copy of the loop index for the lambda. The logged index is zero-based, so three
                // records log 0, 1 and 2 against a total of 3.
                int finalI = i;
                gr.write(() -> {
                    ActivityJobRun activityJobRun = gr.get(ActivityJobRun.class, id);

                    if (activityJobRun != null) {
                        alerter.l7info("activity.jobrun.removing.after.je.removal.item", finalI, total, activityJobRun.getJobExecutionId());
                        gr.remove(activityJobRun);
                    }
                });
            }
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * Reruns the job of the activity's stored execution with the same run settings, converted to
     * JobRunTask enums, and marks the request as restarted. When jobService.canRun rejects the job
     * for that site recovery run type, the method returns without running anything or raising an
     * error.
     */
    public void start(Long activityId) throws ActivityJobRunServiceException {
	    try {
            ActivityJobRun activityJobRun = this.getByActivityId(activityId);
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());

            if (jobService.canRun(jobExecution.getJob(), jobExecution.getSiteRecoveryRunType())) {
                JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService.convertTo(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE.class, jobExecution.getRecoveryTimeObjectiveType());
                JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType = DtoHelperService.convertTo(JobRunTask.SITE_RECOVERY_RUN_TYPE.class, jobExecution.getSiteRecoveryRunType());

                RunJobRequest runJobRequest = new RunJobRequest()
                        .setJobIds(CollectionUtils.ar(jobExecution.getJob().getId()))
                        .setRunType(DtoHelperService.convertTo(JobRunTask.RUN_TYPE.class, jobExecution.getRunType()))
                        .setBackupType(DtoHelperService.convertTo(JobRunTask.BACKUP_TYPE.class, jobExecution.getBackupType()))
                        .setFullBackupMode(DtoHelperService.convertTo(JobRunTask.FULL_BACKUP_MODE.class, jobExecution.getFullBackupMode()))
                        .setSiteRecoveryRunType(siteRecoveryRunType)
                        .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
                        .setRecoveryTimeObjective(jobExecution.getRecoveryTimeObjective())
                        .setFailoverType(DtoHelperService.convertTo(JobRunTask.FAILOVER_TYPE.class, jobExecution.getFailoverType()))
                        .setSelectedScheduleId(jobExecution.getJobExecutionScheduleId())
                        .setUseLastRunSavepointRetentionSetting(jobExecution.getUseLastRunSavepointRetentionSetting())
                        .setCustomKeepSavepointCount(jobExecution.getCustomKeepSavepointCount())
                        .setCustomKeepSavepointType(jobExecution.getCustomKeepSavepointType())
                        .setRestarted(true);
                runJobRequest.setSourceVids(jobExecution.getSourceVids());

                jobService.run(runJobRequest);
            }
	    } catch (Throwable t) {
	        throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * FLASH_BOOT jobs are not stopped but sent a DISCARD message. Every other type gets a stop
     * request of type ALL for this single job id, with the activity reason translated by
     * toJobStopReason and the description passed through.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activityId);

            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());

            Job job = jobExecution.getJob();
            switch (job.getType()) {
                case FLASH_BOOT -> jobService.postMessage(job, CommonConstants.JOB_MESSAGE.DISCARD);
                default -> {
                    StopJobRequest stopRequest = new StopJobRequest().setJobIds(new Long[]{job.getId()}).setStopType(JobRunTask.STOP_TYPE.ALL).setReason(toJobStopReason(reason)).setReasonDescription(reasonDescription);
                    jobService.stop(stopRequest);
                }
            }
        } catch(Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * Matches ActivityJobRun records on the nested activity.id attribute instead of loading the
     * record first.
     */
    public void remove(Long activityId) throws ActivityJobRunServiceException {
	    try {
            gr.removeByAttribute(ActivityJobRun.class, null, "activity.id", activityId);
        } catch(Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * Looks up the ActivityJobRun by its job execution id and uses the execution's finished time
     * as the activity's end time. If either lookup yields null, the resulting NullPointerException
     * is rethrown wrapped. Example: a failure event for execution 42 sets the activity linked to
     * execution 42 to FAILED, with the failure reason text.
     */
    private void updateStatus(Long jobExecutionId, Activity.STATUS status, String reason) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = gr.getSingleByAttribute(ActivityJobRun.class, null, ActivityJobRun.COLUMN_JOB_EXECUTION_ID, jobExecutionId);
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            activityService.update(activityJobRun.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason, jobExecution.getFinished());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * Links the given activity before saving because the join column is not nullable. The id is
     * read from the object save returns, not from the argument.
     */
    public Long createNew(Activity activity, ActivityJobRun activityJobRun) throws ActivityJobRunServiceException {
        try {
            activityJobRun.setActivity(activity);
            activityJobRun = gr.save(activityJobRun);
            return activityJobRun.getId();
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * Progress comes from the execution's summary whatever its state. A missing ActivityJobRun or
     * execution surfaces as a wrapped NullPointerException.
     */
    public int getProgress(Activity activity) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            return jobExecution.getSummary().getProgress();
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * A missing execution yields an empty specific type and no uuid. Otherwise the type is the job
     * type's enum name and the uuid is the execution's. Progress is filled in only while both the
     * activity and the execution are RUNNING, so a RUNNING activity whose execution has already
     * finished reports no progress.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
            ActivitySpecificInfoDto activitySpecificInfoDto = new ActivitySpecificInfoDto();
            if(jobExecution == null) {
                activitySpecificInfoDto.setSpecificType("").setSpecificUuid(null);
            } else {
                activitySpecificInfoDto.setSpecificType(jobExecution.getJob().getType().name()).setSpecificUuid(jobExecution.getUuid());
                if ((activity.getStatus() == Activity.STATUS.RUNNING) && (jobExecution.getState() == JobExecution.STATE.RUNNING)) {
                    activitySpecificInfoDto.setProgress(jobExecution.getSummary().getProgress());
                }
            }

            return activitySpecificInfoDto;
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * The alias restriction accompanies the nested activity.id attribute. Callers such as
     * cleanCrashedRunningActivity treat a null result as having no record.
     */
    public ActivityJobRun getByActivityId(Long activityId) throws ActivityJobRunServiceException {
	    try {
            return gr.getSingleByAttribute(ActivityJobRun.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch(Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * Repairs one activity left behind by a crash. An activity without an ActivityJobRun is itself
     * removed, and a non-RUNNING activity is left untouched. A RUNNING activity whose execution is
     * missing loses its ActivityJobRun records through remove; otherwise its status follows the
     * execution state, stamped with the current time.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityJobRunServiceException {
        try {
            ActivityJobRun activityJobRun = getByActivityId(activity.getId());
            if(activityJobRun == null) {
                //delete dysfunctional data
                gr.remove(activity);
            } else if(activity.getStatus() == Activity.STATUS.RUNNING) {
                JobExecution jobExecution = gr.get(JobExecution.class, activityJobRun.getJobExecutionId());
                if(jobExecution == null) {
                    //delete dysfunctional data
                    remove(activity.getId());
                } else {
                    // SUCCEEDED becomes COMPLETED and STOPPED stays STOPPED. Any other state,
                    // including RUNNING, is marked FAILED.
                    switch (jobExecution.getState()) {
                        case SUCCEEDED -> activityService.update(activity.getId(), Activity.STATUS.COMPLETED, null, DatetimeUtils.getCurrentDatetime());
                        case STOPPED -> activityService.update(activity.getId(), Activity.STATUS.STOPPED, null, DatetimeUtils.getCurrentDatetime());
                        default -> activityService.update(activity.getId(), Activity.STATUS.FAILED, null, DatetimeUtils.getCurrentDatetime());
                    }
                }
            }
        } catch(Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


    /**
     * A null reason maps to AUTO. The switch expression has no default, so it compiles only
     * because it covers every STOP_REASON constant; adding a constant breaks compilation until it
     * is mapped here.
     */
    private JobRunTask.STOP_REASON toJobStopReason(ActivityConstants.STOP_REASON activityStopReason) {
        if(activityStopReason == null) {
            return JobRunTask.STOP_REASON.AUTO;
        }

        return switch (activityStopReason) {
            case MANUAL -> JobRunTask.STOP_REASON.MANUAL;
            case SWITCH -> JobRunTask.STOP_REASON.DATABASE_SWITCH;
            case MAINTENANCE -> JobRunTask.STOP_REASON.MAINTENANCE;
        };
    }


    /**
     * A skipped run gets a job execution created here from the skip info and schedule name, and
     * its summary counters are updated before the activity is built. Item counts follow the same
     * rules as for a running event. The name always uses the activity.jobrun.name key, the status
     * is SKIPPED and the initiator is SCHEDULE. The user comes from the skip info's account.
     */
    private void handleCreateDataForSkippedJobRun(Job job, String scheduleName, SkippedJobRunEventInfo skippedJobRunEventInfo) throws ActivityJobRunServiceException {
        try {
            JobExecution jobExecution = jobExecutionService.createJobExecutionForSkippedJobRun(job, skippedJobRunEventInfo.getRunType(), skippedJobRunEventInfo.getCustomKeepSavepointCount(), skippedJobRunEventInfo.getCustomKeepSavepointType(), skippedJobRunEventInfo.getJobScheduleId(), scheduleName);
            jobExecutionService.updateSummaryCounters(jobExecution);
            int itemCount;
            switch (job.getType()) {
                case SITE_RECOVERY -> {
                    try {
                        itemCount = siteRecoveryActionService.getByJob(job).size();
                    } catch (SiteRecoveryActionServiceException e) {
                        itemCount = 0;
                    }
                }
                default -> itemCount = gr.getInstanceCount(JobObject.class, null, "job", job);
            }

            ActivityJobRun activityJobRun = new ActivityJobRun().setJobExecutionId(jobExecution.getId()).setItemCount(itemCount);
            activityService.createNew(Lang.get("activity.jobrun.name", jobExecution.getName()), Activity.TYPE.JOB_RUN, Activity.STATUS.SKIPPED, jobExecution.getAdded(), activityJobRun, Activity.INITIATOR.SCHEDULE, skippedJobRunEventInfo.getAccountInfo().getUserId());
        } catch (Throwable t) {
            throw new ActivityJobRunServiceException(t);
        }
    }


}
