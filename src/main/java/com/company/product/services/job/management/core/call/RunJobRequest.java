/*
 * Collects the parameters for running one or more jobs: run, backup and full-backup modes, an
 * optional schedule and savepoint retention override, site-recovery and failover options, and a
 * restart flag. Setters return this so a request can be built in one chain, except setSourceVids,
 * whose void signature comes from HasSourceVids. Nothing is validated here; unset object fields
 * stay null and primitive flags stay false. toString prints every field on its own line.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Arrays;

public class RunJobRequest implements HasSourceVids {

    private JobRunTask.RUN_TYPE runType;
    /**
     * The array is kept by reference, not copied, so the caller's later writes to it are visible
     * here.
     */
    private Long[] jobIds;
    /**
     * Read and written through the HasSourceVids methods; kept by reference like jobIds.
     */
    private String[] sourceVids;
    private JobRunTask.BACKUP_TYPE backupType;
    private JobRunTask.FULL_BACKUP_MODE fullBackupMode;

    /**
     * Boxed, so null means no schedule id was set.
     */
    private Long selectedScheduleId;
    /**
     * Primitive, so it is false unless set explicitly.
     */
    private boolean useLastRunSavepointRetentionSetting;
    /**
     * This count and the type below can each stay null independently of
     * useLastRunSavepointRetentionSetting; nothing in this class ties the three together.
     */
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean   copyOneLatestOnly;

    private JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    /**
     * Boxed number read alongside recoveryTimeObjectiveType; null until set.
     */
    private Integer recoveryTimeObjective;
    private JobRunTask.FAILOVER_TYPE failoverType;
    /**
     * Read through isRestarted and written through setRestarted; false by default.
     */
    private boolean isRestarted;

    public Long[] getJobIds() {
        return jobIds;
    }

    /**
     * Returns this so calls chain, for example new
     * RunJobRequest().setJobIds(ids).setRunType(type).
     */
    public RunJobRequest setJobIds(Long[] jobIds) {
        this.jobIds = jobIds;
        return this;
    }

    public JobRunTask.RUN_TYPE getRunType() {
        return runType;
    }

    public RunJobRequest setRunType(JobRunTask.RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public JobRunTask.BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public RunJobRequest setBackupType(JobRunTask.BACKUP_TYPE backupType) {
        this.backupType = backupType;
        return this;
    }

    public JobRunTask.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public RunJobRequest setFullBackupMode(JobRunTask.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    @Override
    public String[] getSourceVids() {
        return sourceVids;
    }

    @Override
    public void setSourceVids(String[] sourceVids) {
        this.sourceVids = sourceVids;
    }

    public JobRunTask.SITE_RECOVERY_RUN_TYPE getSiteRecoveryRunType() {
        return siteRecoveryRunType;
    }

    public RunJobRequest setSiteRecoveryRunType(JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
        this.siteRecoveryRunType = siteRecoveryRunType;
        return this;
    }

    public JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public RunJobRequest setRecoveryTimeObjectiveType(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        return this;
    }

    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public RunJobRequest setRecoveryTimeObjective(Integer recoveryTimeObjective) {
        this.recoveryTimeObjective = recoveryTimeObjective;
        return this;
    }

    public JobRunTask.FAILOVER_TYPE getFailoverType() {
        return failoverType;
    }

    public RunJobRequest setFailoverType(JobRunTask.FAILOVER_TYPE failoverType) {
        this.failoverType = failoverType;
        return this;
    }

    public Long getSelectedScheduleId() {
        return selectedScheduleId;
    }

    public RunJobRequest setSelectedScheduleId(Long selectedScheduleId) {
        this.selectedScheduleId = selectedScheduleId;
        return this;
    }

    /**
     * Primitive flag, so there is no null case to handle here.
     */
    public boolean isUseLastRunSavepointRetentionSetting() {
        return useLastRunSavepointRetentionSetting;
    }

    public RunJobRequest setUseLastRunSavepointRetentionSetting(boolean useLastRunSavepointRetentionSetting) {
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        return this;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public RunJobRequest setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
        this.customKeepSavepointCount = customKeepSavepointCount;
        return this;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public RunJobRequest setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
        this.customKeepSavepointType = customKeepSavepointType;
        return this;
    }

    public Boolean getCopyOneLatestOnly() {
        return copyOneLatestOnly;
    }

    public RunJobRequest setCopyOneLatestOnly(final Boolean copyOneLatestOnly) {
        this.copyOneLatestOnly = copyOneLatestOnly;
        return this;
    }

    public boolean isRestarted() {
        return isRestarted;
    }

    public RunJobRequest setRestarted(boolean restarted) {
        isRestarted = restarted;
        return this;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array contents, or "null" for a null array, instead of the
        // array identity; unset boxed fields print as null.
        return "RunJobRequest{" +
                "\nrunType=" + runType +
                ",\n jobIds=" + Arrays.toString(jobIds) +
                ",\n sourceVids=" + Arrays.toString(sourceVids) +
                ",\n backupType=" + backupType +
                ",\n fullBackupMode=" + fullBackupMode +
                ",\n siteRecoveryRunType=" + siteRecoveryRunType +
                ",\n recoveryTimeObjectiveTypekupMode=" + recoveryTimeObjectiveType +
                ",\n recoveryTimeObjective=" + recoveryTimeObjective +
                ",\n failoverType=" + failoverType +
                ",\n selectedScheduleId=" + selectedScheduleId +
                ",\n useLastRunSavepointRetentionSetting=" + useLastRunSavepointRetentionSetting +
                ",\n customKeepSavepointCount=" + customKeepSavepointCount +
                ",\n CustomKeepSavepointType=" + customKeepSavepointType +
                ",\n copyOneLatestOnly=" + copyOneLatestOnly +
                ",\n isRestarted=" + isRestarted +
                "}";
    }
}
