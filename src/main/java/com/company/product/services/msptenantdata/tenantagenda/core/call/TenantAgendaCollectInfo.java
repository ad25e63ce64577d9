/*
 * Turns jobs, job schedule properties, running activities, backup repositories, schedules and
 * finished executions into one flat agenda record per item. Each public static create starts from
 * an empty instance and copies only the fields its source provides through chained setters, so
 * every other field stays null. The job-based factories share a private create(Job) that fills the
 * item identity, and the repository schedule factory reuses create(Schedule, DateTime) before
 * adding the repository identity. Execution types and states are stored as enum ordinals rather
 * than enum values. toString prints every field.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * With chain = true, the Lombok setters return this, which lets the factories build a record in
 * one expression; only the implicit no-argument constructor exists, so a new record starts with
 * every field null.
 */
@Setter
@Accessors(chain = true)
@Getter
public class TenantAgendaCollectInfo {

    //ITEM INFORMATION
    private String vid;
    /**
     * Picks which field groups a record carries: the factories set JOB, REPO_MAINTENANCE or
     * SELF_BACKUP, except the repository schedule factory, which takes the value from its caller.
     */
    private TenantAgenda.TYPE type;
    private String name;
    private DateTime createdTime;
    /**
     * Only the Activity factory sets this, always to true; records from every other factory leave
     * it null rather than false.
     */
    private Boolean running;

    private DateTime autoCreatedTime;
    private String autoTimezoneStr;

    //SCHEDULE INFORMATION

    //all schedules
    private String schUuid;
    /**
     * These four flags come only from a Schedule, so job-schedule records, which are built from
     * JobScheduleProperties, leave them null.
     */
    private Boolean schSilent;
    private Boolean schCalculateFromNow;
    private Boolean schRunNow;
    private Boolean schRunOnce;

    //maintenance schedules
    private TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE schRepoMaintenanceType;

    //job schedules
    private String schName;
    private DateTime schReferenceTime;
    private DateTime schEffectiveDate;

    /**
     * Both schedule sources fill this block from getters of the same names, so job-schedule and
     * plain schedule records can be read the same way.
     */
    private ScheduleConstants.ScheduleType schType;
    private Time schStartTime;
    private Time schEndTime;
    private ScheduleConstants.EveryType schEveryType;
    private Integer schEvery;
    private String schTriggerItem;
    /**
     * Only create(Schedule, DateTime) fills this; the JobScheduleProperties factory has no
     * matching setter call and leaves it null.
     */
    private Long schTriggerItemSchedule;
    private ScheduleConstants.TriggerRunType schTriggerRunType;
    /**
     * Holds the array exactly as the source getter returns it, with no copy, so a change to its
     * elements is seen by both. toString prints it with Arrays.toString, which gives "null" when
     * it is null.
     */
    private ScheduleConstants.TriggerEvent[] schTriggerEvents;
    private ScheduleConstants.MonthlyEveryType schMonthlyEveryType;
    private Integer schDayOfWeek;
    private Integer schDayOfMonth;
    private Integer schMonth;


    private String schTimezone;


    //JOB INFORMATION
    private Long jobId;
    private Job.TYPE jobType;

    //JOB SCHEDULE PROPERTIES INFORMATION
    private Long jobSchId;
    private Boolean jobSchEnabled;
    private JobScheduleConstants.ScheduleRetentionType jobSchRetentionType;
    /**
     * Both the job-schedule and the plain schedule factory fill this from getOn() of their source.
     */
    private Integer on;
    private DateTime jobSchNextTriggeredRun;
    private JobExecution.RUN_TYPE jobSchNextTriggeredRunType;
    private DateTime jobSchNextRun;
    private DateTime jobSchPreviousNextRun;
    private Integer jobSchPosition;
    private Integer jobSchCustomKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType jobSchCustomKeepSavepointType;
    private Integer jobSchKeepImmutableSavepointCount;
    /**
     * The factory passes a primitive long, so records from the job-schedule factory always have a
     * non-null value here, even zero.
     */
    private Long jobSchEstimatedMillis;
    private Boolean jobSchJobEnabledForProcessing;

    //FINISHED EXECUTION INFORMATION
    private Long idItemExecution;
    /**
     * Holds ordinal(), so the number depends on the declaration order of the source enum: a type
     * declared third gives 2. Reordering that enum changes the meaning of stored values. The job
     * factory uses the job type here and the maintenance factory uses the execution type; the
     * self-backup factory leaves it null.
     */
    private Integer finishedExecutionType;
    private String finishedExecutionTargetVid;
    /**
     * Vid of the execution itself when the target vid is the job or repository; the self-backup
     * factory leaves it null.
     */
    private String finishedExecutionTargetSubVid;
    private String finishedExecutionTitle;
    /**
     * Like the type field, this is an ordinal of the source execution's state enum, so its meaning
     * follows that enum's declaration order.
     */
    private Integer finishedExecutionState;
    private DateTime finishedExecutionStarted;
    private DateTime finishedExecutionEnd;

    /**
     * Set only by the factories that read a schedule, from the caller's argument rather than from
     * the source objects.
     */
    private DateTime lastUpdated;

    /**
     * Starts from create(job) and then overlays the job's enabled-for-processing flag, the
     * caller's estimate and the schedule properties. schUuid, schReferenceTime,
     * schTriggerItemSchedule and the silent, run-now, run-once and calculate-from-now flags are
     * never set here, so they stay null. A null job or jobSchProperties makes the first getter
     * call throw a NullPointerException. lastUpdated is the caller's value, not one read from the
     * properties.
     */
    public static TenantAgendaCollectInfo create(Job job, JobScheduleProperties jobSchProperties, long estimatedTime, DateTime lastUpdated) {
        return create(job)
                .setJobSchEstimatedMillis(estimatedTime)
                .setJobSchJobEnabledForProcessing(job.getEnabledForProcessing())

                .setJobSchId(jobSchProperties.getId())
                .setJobSchEnabled(jobSchProperties.getEnabled())
                .setJobSchRetentionType(jobSchProperties.getScheduleRetentionType())

                .setJobSchNextTriggeredRun(jobSchProperties.getNextTriggeredRun())
                .setJobSchNextTriggeredRunType(jobSchProperties.getNextTriggeredRunType())

                .setJobSchNextRun(jobSchProperties.getNextRun())
                .setJobSchPreviousNextRun(jobSchProperties.getPreviousNextRun())
                .setJobSchPosition(jobSchProperties.getPosition())
                .setJobSchCustomKeepSavepointCount(jobSchProperties.getCustomKeepSavepointCount())
                .setJobSchCustomKeepSavepointType(jobSchProperties.getCustomKeepSavepointType())
                .setJobSchKeepImmutableSavepointCount(jobSchProperties.getKeepImmutableSavepointCount())

                .setSchType(jobSchProperties.getType())
                .setSchName(jobSchProperties.getScheduleName())
                .setSchMonthlyEveryType(jobSchProperties.getMonthlyEveryType())
                .setSchDayOfWeek(jobSchProperties.getDayOfWeek())
                .setSchDayOfMonth(jobSchProperties.getDayOfMonth())
                .setSchMonth(jobSchProperties.getMonth())
                .setSchStartTime(jobSchProperties.getStartTime())
                .setSchEndTime(jobSchProperties.getEndTime())
                .setSchEveryType(jobSchProperties.getEveryType())
                .setSchTimezone(jobSchProperties.getTimezone())
                .setOn(jobSchProperties.getOn())
                .setSchEvery(jobSchProperties.getEvery())
                .setSchTriggerItem(jobSchProperties.getTriggerItem())
                .setSchTriggerRunType(jobSchProperties.getTriggerRunType())
                .setSchTriggerEvents(jobSchProperties.getTriggerEvents() != null ? jobSchProperties.getTriggerEvents() : null)

                .setSchEffectiveDate(jobSchProperties.getEffectiveDate())
                .setLastUpdated(lastUpdated);
    }

    /**
     * Describes a finished job run. The type ordinal comes from the job's type, not from the
     * execution. The title is the job name, the target vid is the job and the sub-vid is the
     * execution. If the execution's state is null, calling ordinal() on it throws a
     * NullPointerException.
     */
    public static TenantAgendaCollectInfo create(Job job, JobExecution je) {
        return create(job)
                .setIdItemExecution(je.getId())
                .setFinishedExecutionType(job.getType().ordinal())
                .setFinishedExecutionTargetVid(InventoryTypeService.toVid(job))
                .setFinishedExecutionTargetSubVid(InventoryTypeService.toVid(je))
                .setFinishedExecutionTitle(job.getName())
                .setFinishedExecutionState(je.getState().ordinal())
                .setFinishedExecutionStarted(je.getStarted())
                .setFinishedExecutionEnd(je.getFinished());
    }

    /**
     * Shared base for both job factories: it fixes the type to JOB and copies the name, vid, id
     * and job type. It leaves createdTime and running null, because only activities carry those.
     */
    private static TenantAgendaCollectInfo create(Job job) {
        return new TenantAgendaCollectInfo()
                .setName(job.getName())
                .setVid(InventoryTypeService.toVid(job))
                .setType(TenantAgenda.TYPE.JOB)
                .setJobId(job.getId())
                .setJobType(job.getType());
    }

    /**
     * Maps the activity type onto the agenda type. For example, a BACKUP_SYSTEM activity gives
     * SELF_BACKUP, and every type other than the two listed falls through to JOB. A null activity
     * type makes the switch throw a NullPointerException. The record is marked running and gets
     * the activity's creation time, but no job or schedule fields are set.
     */
    public static TenantAgendaCollectInfo create(Activity activity) {
        TenantAgenda.TYPE type;
        switch (activity.getType()) {
            case BACKUP_REPO_MAINTENANCE:
                type = TenantAgenda.TYPE.REPO_MAINTENANCE;
                break;
            case BACKUP_SYSTEM:
                type = TenantAgenda.TYPE.SELF_BACKUP;
                break;
            default:
                type = TenantAgenda.TYPE.JOB;
        }
        return new TenantAgendaCollectInfo()
                .setVid(InventoryTypeService.toVid(activity))
                .setType(type)
                .setName(activity.getName())
                .setCreatedTime(activity.getCreated())
                .setRunning(true);
    }

    /**
     * Fills the schedule fields first and the repository identity after, so the name, vid and type
     * always come from the repository and the caller's arguments. The type is not fixed here; the
     * caller supplies it with the maintenance kind.
     */
    public static TenantAgendaCollectInfo create(BackupRepository backupRepository, Schedule schedule, TenantAgenda.TYPE type, TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE maintainType, DateTime lastUpdated) {
        return create(schedule, lastUpdated)
                .setName(backupRepository.getName())
                .setVid(InventoryTypeService.toVid(backupRepository))
                .setType(type)
                .setSchRepoMaintenanceType(maintainType);
    }

    /**
     * Copies every schedule field but sets no name, vid or type, so a record built by this method
     * alone has only schedule data. The repository factory relies on it and adds the identity
     * afterwards.
     */
    public static TenantAgendaCollectInfo create(Schedule schedule, DateTime lastUpdated) {
        return new TenantAgendaCollectInfo()
                .setSchUuid(schedule.getUuid())
                .setSchName(schedule.getName())
                .setSchReferenceTime(schedule.getReferenceTime())
                .setSchEffectiveDate(schedule.getEffectiveDate())
                .setSchType(schedule.getType())
                .setSchStartTime(schedule.getStartTime())
                .setSchEndTime(schedule.getEndTime())
                .setSchEveryType(schedule.getEveryType())
                .setSchTimezone(schedule.getTimezone())
                .setOn(schedule.getOn())
                .setSchEvery(schedule.getEvery())
                .setSchTriggerItem(schedule.getTriggerItem())
                .setSchTriggerItemSchedule(schedule.getTriggerItemSchedule())
                .setSchTriggerRunType(schedule.getTriggerRunType())
                .setSchTriggerEvents(schedule.getTriggerEvents() != null ? schedule.getTriggerEvents() : null)
                .setSchMonthlyEveryType(schedule.getMonthlyEveryType())
                .setSchDayOfWeek(schedule.getDayOfWeek())
                .setSchDayOfMonth(schedule.getDayOfMonth())
                .setSchMonth(schedule.getMonth())
                .setSchSilent(schedule.isSilent())
                .setSchCalculateFromNow(schedule.isCalculateFromNow())
                .setSchRunNow(schedule.isRunNow())
                .setSchRunOnce(schedule.isRunOnce())
                .setLastUpdated(lastUpdated);
    }

    /**
     * Both vid and finishedExecutionTargetVid are the repository vid, and the execution supplies
     * the sub-vid. The name comes from getName() while the title comes from getNameDesired(), so
     * the two can differ.
     */
    public static TenantAgendaCollectInfo create(BackupRepository backupRepository, MaintenanceExecution execution) {
        return new TenantAgendaCollectInfo()
                .setName(backupRepository.getName())
                .setVid(InventoryTypeService.toVid(backupRepository))
                .setType(TenantAgenda.TYPE.REPO_MAINTENANCE)
                .setIdItemExecution(execution.getId())
                .setFinishedExecutionType(execution.getType().ordinal())
                .setFinishedExecutionTargetVid(InventoryTypeService.toVid(backupRepository))
                .setFinishedExecutionTargetSubVid(InventoryTypeService.toVid(execution))
                .setFinishedExecutionTitle(backupRepository.getNameDesired())
                .setFinishedExecutionState(execution.getState().ordinal())
                .setFinishedExecutionStarted(execution.getStarted())
                .setFinishedExecutionEnd(execution.getFinished());
    }

    /**
     * Name and title are both the same localized string looked up by one key. The record's vid
     * comes from the caller, while finishedExecutionTargetVid is derived from the execution, so
     * the two can differ. The execution type and sub-vid are not set.
     */
    public static TenantAgendaCollectInfo create(String selfBackupVid, SelfBackupExecution execution) {
        return new TenantAgendaCollectInfo()
                .setName(Lang.get("calendar.event.selfbackup.title"))
                .setVid(selfBackupVid)
                .setType(TenantAgenda.TYPE.SELF_BACKUP)
                .setIdItemExecution(execution.getId())
                .setFinishedExecutionTargetVid(InventoryTypeService.toVid(execution))
                .setFinishedExecutionTitle(Lang.get("calendar.event.selfbackup.title"))
                .setFinishedExecutionState(execution.getState().ordinal())
                .setFinishedExecutionStarted(execution.getStarted())
                .setFinishedExecutionEnd(execution.getFinished());
    }

    /**
     * Lists every field in declaration order and quotes the String fields. The trigger events use
     * Arrays.toString, because plain array concatenation would print only the array's type and
     * hash.
     */
    @Override
    public String toString() {
        return "TenantAgendaCollectInfo{" +
                "vid='" + vid + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", createdTime=" + createdTime +
                ", running=" + running +
                ", autoCreatedTime=" + autoCreatedTime +
                ", autoTimezoneStr='" + autoTimezoneStr + '\'' +
                ", schUuid='" + schUuid + '\'' +
                ", schSilent=" + schSilent +
                ", schCalculateFromNow=" + schCalculateFromNow +
                ", schRunNow=" + schRunNow +
                ", schRunOnce=" + schRunOnce +
                ", schRepoMaintenanceType=" + schRepoMaintenanceType +
                ", schName='" + schName + '\'' +
                ", schReferenceTime=" + schReferenceTime +
                ", schEffectiveDate=" + schEffectiveDate +
                ", schType=" + schType +
                ", schStartTime=" + schStartTime +
                ", schEndTime=" + schEndTime +
                ", schEveryType=" + schEveryType +
                ", schEvery=" + schEvery +
                ", schTriggerItem='" + schTriggerItem + '\'' +
                ", schTriggerItemSchedule=" + schTriggerItemSchedule +
                ", schTriggerRunType=" + schTriggerRunType +
                ", schTriggerEvents=" + Arrays.toString(schTriggerEvents) +
                ", schMonthlyEveryType=" + schMonthlyEveryType +
                ", schDayOfWeek=" + schDayOfWeek +
                ", schDayOfMonth=" + schDayOfMonth +
                ", schMonth=" + schMonth +
                ", schTimezone='" + schTimezone + '\'' +
                ", jobId=" + jobId +
                ", jobType=" + jobType +
                ", jobSchId=" + jobSchId +
                ", jobSchEnabled=" + jobSchEnabled +
                ", jobSchRetentionType=" + jobSchRetentionType +
                ", on=" + on +
                ", jobSchNextTriggeredRun=" + jobSchNextTriggeredRun +
                ", jobSchNextTriggeredRunType=" + jobSchNextTriggeredRunType +
                ", jobSchNextRun=" + jobSchNextRun +
                ", jobSchPreviousNextRun=" + jobSchPreviousNextRun +
                ", jobSchPosition=" + jobSchPosition +
                ", jobSchCustomKeepSavepointCount=" + jobSchCustomKeepSavepointCount +
                ", jobSchCustomKeepSavepointType=" + jobSchCustomKeepSavepointType +
                ", jobSchKeepImmutableSavepointCount=" + jobSchKeepImmutableSavepointCount +
                ", jobSchEstimatedMillis=" + jobSchEstimatedMillis +
                ", jobSchJobEnabledForProcessing=" + jobSchJobEnabledForProcessing +
                ", idItemExecution=" + idItemExecution +
                ", finishedExecutionType=" + finishedExecutionType +
                ", finishedExecutionTargetVid='" + finishedExecutionTargetVid + '\'' +
                ", finishedExecutionTargetSubVid='" + finishedExecutionTargetSubVid + '\'' +
                ", finishedExecutionTitle='" + finishedExecutionTitle + '\'' +
                ", finishedExecutionState=" + finishedExecutionState +
                ", finishedExecutionStarted=" + finishedExecutionStarted +
                ", finishedExecutionEnd=" + finishedExecutionEnd +
                '}';
    }

}
