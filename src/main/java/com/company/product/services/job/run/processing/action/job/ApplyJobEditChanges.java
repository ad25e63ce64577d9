package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the run, marks as carried out the edits of the job that the run put into effect: the
 * target placement edits of every job object that was processed successfully (the desired values
 * become the "Current" ones), and, when the strategy configured them, the job-level changes: a
 * new differential tracking mode once a job object reported that it applied it, and new savepoint
 * retention once the whole run succeeded (the data copies enforced it on every target). A run
 * that succeeded also records the job's backup encryption as the one its backups were made with.
 */
@Component(ApplyJobEditChanges.BEAN_NAME)
@Scope("prototype")
public class ApplyJobEditChanges extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplyJobEditChanges";

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        JobRunStatistics statistics = context.getJobRunStatistics();
        Set<JobRunStatistics.JOB_CHANGE_TYPE> changeTypes = configuredChangeTypes();
        Map<String, JobExecutionStep.STATE> stateByVid = stepStates(context, statistics);
        boolean runSucceeded = !context.isStopped() && !statistics.isMainRunStopped() && !statistics.isJobActionFailed()
                && !stateByVid.containsValue(JobExecutionStep.STATE.FAILED)
                && !stateByVid.containsValue(JobExecutionStep.STATE.STOPPED);
        try {
            gr.write(() -> {
                Job job = gr.reattach(context.getJob());
                boolean changed = false;
                for (JobObject jo : job.getObjects()) {
                    changed |= apply(jo, stateByVid);
                    if (jo.getChildren() != null) {
                        for (ChildJobObject child : jo.getChildren()) {
                            changed |= apply(child, stateByVid);
                        }
                    }
                }
                JobOptions options = job.getJobOptions();
                if (options != null) {
                    if (changeTypes.contains(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING)
                            && statistics.isChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING)) {
                        options.setDifferentialTrackingModeCurrent(options.getDifferentialTrackingMode());
                        changed = true;
                    }
                    if (changeTypes.contains(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION)
                            && (runSucceeded || statistics.isChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION))) {
                        options.setMaxSavepointCountCurrent(options.getMaxSavepointCount())
                                .setKeepDayCountCurrent(options.getKeepDayCount())
                                .setKeepWeekCountCurrent(options.getKeepWeekCount())
                                .setKeepMonthCountCurrent(options.getKeepMonthCount())
                                .setKeepYearCountCurrent(options.getKeepYearCount())
                                .setKeepImmutableCountCurrent(options.getKeepImmutableCount());
                        changed = true;
                    }
                    if (runSucceeded && (options.getPreviousBackupEncryptionMode() != options.getBackupEncryptionMode()
                            || !Objects.equals(options.getPreviousEncryptionPasswordId(), options.getEncryptionPasswordId()))) {
                        // every object is backed up with the job's encryption: a later change of it is told from this one
                        options.setPreviousBackupEncryptionMode(options.getBackupEncryptionMode())
                                .setPreviousEncryptionPasswordId(options.getEncryptionPasswordId());
                        changed = true;
                    }
                }
                if (changed) {
                    gr.save(job);
                }
            });
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Applies the pending edits of a job object whose step succeeded, and ends its data consistency
     * check.
     */
    private boolean apply(SourceObject sourceObject, Map<String, JobExecutionStep.STATE> stateByVid) {
        // the steps are kept by the job object's vid
        if (stateByVid.get(InventoryTypeService.toVid(sourceObject)) != JobExecutionStep.STATE.SUCCEEDED) {
            return false;
        }
        boolean checked = Boolean.TRUE.equals(sourceObject.getDataConsistencyCheckEnabled());
        if (checked) {
            // the run read the object whole (SelectDifferentialMode dropped its change tracking state)
            sourceObject.setDataConsistencyCheckEnabled(false);
        }
        if (!sourceObject.hasEditChanges()) {
            return checked;
        }
        sourceObject.applyEditChanges();
        return true;
    }

    private Map<String, JobExecutionStep.STATE> stepStates(JobRunContext context, JobRunStatistics statistics) {
        Map<String, JobExecutionStep.STATE> result = new HashMap<>();
        ExecutionStepState executionSteps = context.getActionState(ExecutionStepState.class);
        if (executionSteps == null) {
            return result;
        }
        synchronized (executionSteps.getJobObjectToStep()) {
            for (Map.Entry<String, ExecutionStepMetadata> entry : executionSteps.getJobObjectToStep().entrySet()) {
                JobExecutionStep.STATE state = statistics.getStepState(entry.getValue().getExecutionStepId());
                if (state != null) {
                    result.put(entry.getKey(), state);
                }
            }
        }
        return result;
    }

    /**
     * The strategy hands over the job-level change types this job type applies; none when it
     * configured nothing.
     */
    @SuppressWarnings("unchecked")
    private Set<JobRunStatistics.JOB_CHANGE_TYPE> configuredChangeTypes() {
        Set<JobRunStatistics.JOB_CHANGE_TYPE> result = EnumSet.noneOf(JobRunStatistics.JOB_CHANGE_TYPE.class);
        if (configuration instanceof Collection) {
            for (Object item : (Collection<Object>) configuration) {
                if (item instanceof JobRunStatistics.JOB_CHANGE_TYPE changeType) {
                    result.add(changeType);
                }
            }
        }
        return result;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
