package com.company.product.services.job.run.processing.service.backupMode;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Decides whether a job object's run makes a full or an incremental backup, and which kind of full
 * (synthetic or active). A full is made when the run asks for one, when the target has no full
 * backup yet, when the job's backup encryption changed since its last successful run, when the
 * previous full of the object failed and the job retries it, and on the days or runs the job's
 * full backup settings name. Every other run is incremental.
 */
@Service
public class SelectBackupModeService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * @param forceFull a full backup is wanted whatever the settings say
     */
    public SelectBackupModeResponse doSelectFullBackupMode(Long jobExecutionId, Job job, SourceObject sourceObject, DateTime jobStarted,
            boolean forceFull) throws SelectBackupModeServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) select(jobExecutionId, gr.reattach(job), sourceObject, jobStarted, forceFull);
                }
            });
        } catch (Exception e) {
            throw new SelectBackupModeServiceException(e);
        }
    }

    /**
     * The creation time of the newest full backup of the target backup object, or null when it
     * has none (or does not exist).
     */
    public DateTime getLastFullBackupCreated(String targetVid) throws SelectBackupModeServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    Savepoint full = getLastFullSavepoint(targetVid);
                    return (T) (full == null ? null : full.getCreated());
                }
            });
        } catch (Exception e) {
            throw new SelectBackupModeServiceException(e);
        }
    }

    private SelectBackupModeResponse select(Long jobExecutionId, Job job, SourceObject sourceObject, DateTime jobStarted, boolean forceFull) {
        JobOptions options = job.getJobOptions();
        JobExecution jobExecution = jobExecutionId == null ? null : gr.get(JobExecution.class, jobExecutionId);
        JobConstants.FULL_BACKUP_MODE mode = toPluginMode(jobExecution != null && jobExecution.getFullBackupMode() != null
                ? jobExecution.getFullBackupMode().name()
                : (options != null && options.getFullBackupMode() != null ? options.getFullBackupMode().name() : null));

        if (forceFull || (jobExecution != null && jobExecution.isFullBackup())) {
            return new SelectBackupModeResponse(true, mode);
        }
        Savepoint lastFull = getLastFullSavepoint(sourceObject.getTargetVid());
        if (lastFull == null) {
            // Nothing to build an incremental on; a first full is always active.
            return new SelectBackupModeResponse(true, JobConstants.FULL_BACKUP_MODE.ACTIVE);
        }
        if (options != null && savepointEncryptionOptionsService.isChangedEncryptionInfo(new EncryptionContext(options.getPreviousBackupEncryptionMode(),
                options.getBackupEncryptionMode(), options.getPreviousEncryptionPasswordId(), options.getEncryptionPasswordId()))) {
            // The backups made so far are encrypted otherwise than the job now asks.
            return new SelectBackupModeResponse(true, mode).setForcedByEncryptionChange(true);
        }
        if (options != null && Boolean.TRUE.equals(options.getRunFullOnPreFullFailed()) && previousFullFailed(job, sourceObject)) {
            alerter.l7info("services.jobrunner.jo.action.backup.mode.previous.full.failed");
            return new SelectBackupModeResponse(true, mode);
        }
        if (options != null && isFullBackupDue(job, options, lastFull, jobStarted == null ? DateTime.now() : jobStarted)) {
            return new SelectBackupModeResponse(true, mode);
        }
        return new SelectBackupModeResponse(false, mode);
    }

    private boolean previousFullFailed(Job job, SourceObject sourceObject) {
        List<JobExecutionStep> steps = gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("id").max(2),
                "job", job, "sourceVid", sourceObject.getSourceVid());
        // The newest step is the one of the current run; the one before tells how the last run ended.
        return steps.size() > 1 && JobUtils.isFailedWithFullBackup(steps.get(1));
    }

    /**
     * Whether the job's full backup settings ask for a full on the day of the run: ALWAYS; EVERY
     * week on the set day of week (or on the set day of month); EVERY2ND week on that day when the
     * last full is at least 13 days old; FIRST to FOURTH / LAST week of the month on the set day of
     * week; DAY on the set day of month. A full every N job runs is due when the last full is N or
     * more runs old.
     */
    private boolean isFullBackupDue(Job job, JobOptions options, Savepoint lastFull, DateTime now) {
        if (lastFull.getCreated() != null && lastFull.getCreated().toLocalDate().equals(now.toLocalDate())) {
            // A full was already made today.
            return false;
        }
        Integer everyRuns = options.getFullBackupEveryJobRuns();
        if (everyRuns != null && everyRuns > 0) {
            int runsSinceFull = countRunsSince(job, lastFull.getCreated());
            if (runsSinceFull >= everyRuns) {
                return true;
            }
        }
        JobOptions.RUN_SETTINGS_TYPE type = options.getFullBackupRunSettingsType();
        if (type == null) {
            return false;
        }
        Integer dayOfWeek = options.getFullBackupDayOfWeek();
        Integer dayOfMonth = options.getFullBackupDayOfMonth(true);
        boolean dayOfWeekMatches = dayOfWeek != null && now.getDayOfWeek() == dayOfWeek;
        boolean dayOfMonthMatches = dayOfMonth != null && now.getDayOfMonth() == dayOfMonth;
        int weekOfMonth = (now.getDayOfMonth() - 1) / 7 + 1;
        boolean lastWeek = now.getDayOfMonth() + 7 > now.dayOfMonth().getMaximumValue();
        switch (type) {
            case ALWAYS:
                return true;
            case EVERY:
                return dayOfWeekMatches || (dayOfWeek == null && dayOfMonthMatches);
            case EVERY2ND:
                return dayOfWeekMatches && (lastFull.getCreated() == null || lastFull.getCreated().plusDays(13).isBefore(now));
            case FIRST:
                return dayOfWeekMatches && weekOfMonth == 1;
            case SECOND:
                return dayOfWeekMatches && weekOfMonth == 2;
            case THIRD:
                return dayOfWeekMatches && weekOfMonth == 3;
            case FOURTH:
                return dayOfWeekMatches && weekOfMonth == 4;
            case LAST:
                return dayOfWeekMatches && lastWeek;
            case DAY:
                return dayOfMonthMatches;
            default:
                return false;
        }
    }

    private int countRunsSince(Job job, DateTime since) {
        int count = 0;
        for (JobExecution je : gr.getMultipleByAttribute(JobExecution.class, null, "job", job)) {
            if (je.getState() != JobExecution.STATE.SKIPPED && je.getStarted() != null && (since == null || je.getStarted().isAfter(since))) {
                count++;
            }
        }
        // The current run is counted too.
        return count;
    }

    private Savepoint getLastFullSavepoint(String targetVid) {
        if (targetVid == null) {
            return null;
        }
        BackupObject target = InventoryUtils.get(gr, targetVid);
        if (target == null || target.getSavepoints() == null) {
            return null;
        }
        Savepoint lastFull = null;
        for (Savepoint sp : target.getSavepoints()) {
            if (sp.getType() == Savepoint.TYPE.FULL && (lastFull == null
                    || (sp.getCreated() != null && (lastFull.getCreated() == null || sp.getCreated().isAfter(lastFull.getCreated()))))) {
                lastFull = sp;
            }
        }
        return lastFull;
    }

    private static JobConstants.FULL_BACKUP_MODE toPluginMode(String name) {
        return name == null ? JobConstants.FULL_BACKUP_MODE.ACTIVE : JobConstants.FULL_BACKUP_MODE.valueOf(name);
    }
}
