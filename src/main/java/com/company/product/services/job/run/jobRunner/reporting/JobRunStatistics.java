package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Live statistics of one job run: the state of each execution step, the transporters used, the
 * data copied, failed or stopped actions and the job changes applied during the run. Read by the
 * runner to report execution progress and by the actions that declare the final job state.
 * Everything is guarded by this object's lock, since job objects run in parallel.
 */
public class JobRunStatistics {

    /**
     * Changes of the job definition that a run applies (e.g. the first run after enabling change
     * tracking creates the tracking base).
     */
    public enum JOB_CHANGE_TYPE {
        DIFF_TRACKING,
        SAVEPOINT_RETENTION
    }

    private final DateTime jobStarted;
    private final Alerter alerter;
    private final Map<Long, JobExecutionStep.STATE> stepStates = new HashMap<>();
    private final Map<Long, StepRuntimeInfo> stepRuntimeInfos = new HashMap<>();
    private final Set<Long> usedSourceTransporters = new LinkedHashSet<>();
    private final Set<Long> usedTargetTransporters = new LinkedHashSet<>();
    private final List<String> failedActions = new ArrayList<>();
    private final List<String> stoppedActions = new ArrayList<>();
    private final Set<JOB_CHANGE_TYPE> appliedChanges = EnumSet.noneOf(JOB_CHANGE_TYPE.class);
    private final List<JobDataCopyReport> dataCopyReports = new ArrayList<>();
    private boolean mainRunStopped;

    public JobRunStatistics(DateTime jobStarted, Alerter alerter) {
        this.jobStarted = jobStarted;
        this.alerter = alerter;
    }

    public DateTime getJobStarted() {
        return jobStarted;
    }

    /**
     * Registers the execution steps planned for the run, all in the given initial state.
     */
    public synchronized void registerSteps(Collection<Long> stepIds, JobExecutionStep.STATE state) {
        if (stepIds == null) {
            return;
        }
        for (Long id : stepIds) {
            stepStates.put(id, state);
        }
    }

    public synchronized void reportJobObjectState(Long stepId, JobExecutionStep.STATE state) {
        if (stepId == null || state == null) {
            return;
        }
        stepStates.put(stepId, state);
    }

    public synchronized JobExecutionStep.STATE getStepState(Long stepId) {
        return stepStates.get(stepId);
    }

    /**
     * Number of steps per state.
     */
    public synchronized Map<JobExecutionStep.STATE, Integer> getStepStates() {
        Map<JobExecutionStep.STATE, Integer> result = new EnumMap<>(JobExecutionStep.STATE.class);
        for (JobExecutionStep.STATE state : stepStates.values()) {
            result.merge(state, 1, Integer::sum);
        }
        return result;
    }

    public synchronized int getPlannedJobObjectCount() {
        return stepStates.size();
    }

    public synchronized void reportUsedTransporters(Long sourceTransporterId, Long targetTransporterId) {
        if (sourceTransporterId != null) {
            usedSourceTransporters.add(sourceTransporterId);
        }
        if (targetTransporterId != null) {
            usedTargetTransporters.add(targetTransporterId);
        }
    }

    public synchronized Set<Long> getUsedSourceTransporters() {
        return new LinkedHashSet<>(usedSourceTransporters);
    }

    public synchronized Set<Long> getUsedTargetTransporters() {
        return new LinkedHashSet<>(usedTargetTransporters);
    }

    /**
     * Takes a data copy report of one step and keeps a job-wide data copy report.
     */
    public synchronized StepRuntimeInfo reportStepDataCopy(Long stepId, DateTime now, boolean finished, Long totalCopied,
            Long totalCopiedUncompressed, Long totalCopiedPrevious, Long totalCopiedUncompressedPrevious) {
        StepRuntimeInfo info = stepRuntimeInfos.computeIfAbsent(stepId, id -> new StepRuntimeInfo());
        info.reportDataCopy(now, finished, totalCopied, totalCopiedUncompressed, totalCopiedPrevious, totalCopiedUncompressedPrevious);
        long seconds = Math.max(1L, (now.getMillis() - jobStarted.getMillis()) / 1000L);
        dataCopyReports.add(new JobDataCopyReport(now, getTotalDataCopied(), getTotalDataCopiedUncompressed(), getTotalDataCopied() / seconds));
        return info;
    }

    /**
     * The step's live data copy figures; an empty record when the step has not copied data.
     */
    public synchronized StepRuntimeInfo getStepRuntimeInfo(Long stepId) {
        return stepRuntimeInfos.computeIfAbsent(stepId, id -> new StepRuntimeInfo());
    }

    public synchronized long getTotalDataCopied() {
        long total = 0;
        for (StepRuntimeInfo info : stepRuntimeInfos.values()) {
            total += info.getTotalDataCopied();
        }
        return total;
    }

    public synchronized long getTotalDataCopiedUncompressed() {
        long total = 0;
        for (StepRuntimeInfo info : stepRuntimeInfos.values()) {
            total += info.getTotalDataCopiedUncompressed();
        }
        return total;
    }

    public synchronized List<JobDataCopyReport> getDataCopyReports() {
        return Collections.unmodifiableList(new ArrayList<>(dataCopyReports));
    }

    public synchronized void reportJobActionFailure(String actionName) {
        failedActions.add(actionName);
        alerter.info("job action failed: " + actionName);
    }

    public synchronized void reportJobActionStop(String actionName) {
        stoppedActions.add(actionName);
        mainRunStopped = true;
    }

    public synchronized void reportJobMainRunStopped() {
        mainRunStopped = true;
    }

    public synchronized boolean isJobActionFailed() {
        return !failedActions.isEmpty();
    }

    public synchronized boolean isMainRunStopped() {
        return mainRunStopped;
    }

    public synchronized List<String> getFailedActions() {
        return new ArrayList<>(failedActions);
    }

    public synchronized void reportChangeApplied(JOB_CHANGE_TYPE changeType) {
        if (changeType != null) {
            appliedChanges.add(changeType);
        }
    }

    public synchronized boolean isChangeApplied(JOB_CHANGE_TYPE changeType) {
        return appliedChanges.contains(changeType);
    }
}
