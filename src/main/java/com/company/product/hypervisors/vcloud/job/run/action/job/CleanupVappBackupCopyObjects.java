/*
 * Runs after a backup copy or tape-recovery job whose sources have parent/child structure (a vApp
 * and its VMs) and undoes partial results. postRun checks the job, loads its source objects with
 * children and hands them to runInternal, which splits this execution's steps into succeeded and
 * failed source vids. collectSourcesNeedToCleanup picks the succeeded relatives of failed sources,
 * cleanupBackupObject strips their latest savepoint or destroys their backup object, and
 * updateStepsState then marks the related steps and raises alarms. The bean is prototype-scoped,
 * so each lookup gets a fresh instance with its own injected services.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex132;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex133;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * In case if VAPP backup fails or succeeds partially if any of the VAPP sub-objects fail
 * remove succeded sub-objects savepoints for that particular job execution
 */
@Component(value = "CleanupVappBackupCopyObjects")
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class CleanupVappBackupCopyObjects extends AbstractJobAction implements SupportsPostRun {

    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Checked by assertSupportedJob in postRun; other job types end in the catch block as a failed
     * response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {
        // Any throwable, including the job-type check and the JobRunnerException from runInternal,
        // is reported through the alerter and returned as a failed response instead of being
        // propagated.
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);
            // When no source is a child job object there is no vApp/VM relation to reconcile, so
            // the action is skipped.
            if (VcloudJobUtils.areNoChildJobObjects(sourceObjects)) {
                return RunJobActionResponse.skipped();
            }

            return runInternal(jobRunContext, job, sourceObjects);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }

    }

    private RunJobActionResponse runInternal(JobRunContext jobRunContext, Job job, List<? extends SourceObject> sourceObjects)
            throws JobRunnerException {
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);

            // Any step that is not succeeded, whether failed, stopped or otherwise, counts as
            // failed here; a source vid with several steps can land in both lists.
            List<String> failedSourceVids = new ArrayList<>();
            List<String> succeededSourceVids = new ArrayList<>();
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                if (jobExecutionStep.isSucceeded()) {
                    succeededSourceVids.add(jobExecutionStep.getSourceVid());
                } else {
                    failedSourceVids.add(jobExecutionStep.getSourceVid());
                }
            }

            // Example: vApp A with VMs v1 and v2, where A and v2 have failed steps and v1
            // succeeded, yields {v1}; A itself is not added because it did not succeed.
            Map<String, SourceObject> sourcesToClean = collectSourcesNeedToCleanup(failedSourceVids, succeededSourceVids, sourceObjects);
            if (sourcesToClean.size() > 0) {
                // The finally block updates step states even when a cleanup throws; that exception
                // then reaches the catch below and becomes a JobRunnerException.
                try {
                    for (Map.Entry<String, SourceObject> entry : sourcesToClean.entrySet()) {
                        SourceObject so = entry.getValue();
                        BackupObject backupObject = InventoryUtils.get(gr, so.getTargetVid());
                        // A source whose target vid does not resolve to a backup object has
                        // nothing to remove, but its steps are still updated.
                        if (backupObject != null) {
                            cleanupBackupObject(so, backupObject);
                        }
                    }
                } finally {
                    updateStepsState(sourcesToClean, jobExecutionSteps, job);
                }
            }

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    private void cleanupBackupObject(SourceObject sourceObject, BackupObject backupObject)
            throws BackupObjectServiceException, BackupServiceException {
        List<Savepoint> savepoints = backupObjectService.getSavepoints(backupObject);
        // With more than one savepoint only the last one in the list is removed and earlier ones
        // remain; for example [s1, s2, s3] removes only s3.
        if (savepoints != null && savepoints.size() > 1) {
            RemoveSavepointsRequest removeSpRequest =
                    new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.VAPP_CLEAN_UP)
                            .setBo(backupObject)
                            .setSpList(CollectionUtils.arl(savepoints.get(savepoints.size() - 1)));
            backupService.removeBackupObjectSavepoints(removeSpRequest);
        } else {
            // With zero, one or no savepoint list the whole backup object is destroyed, so the
            // source object's target vid is cleared and saved first to stop it pointing at the
            // removed object.
            sourceObject.setTargetVid(null);
            gr.save(sourceObject);
            RemoveBackupObjectRequest removeBoRequest =
                    new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.VAPP_CLEAN_UP)
                            .setBo(backupObject).setDestroy(true);
            backupService.removeBackupObject(removeBoRequest);
        }
    }

    /**
     * Maps each affected vApp source vid to its children, then for each step of such a vApp marks
     * the succeeded child steps, and the vApp step itself when it finished, and raises one alarm
     * per vApp.
     */
    private void updateStepsState(Map<String, SourceObject> sourcesToClean, List<JobExecutionStep> jobExecutionSteps, Job job) throws JobExecutionStepServiceException {
        Map<String, List<? extends SourceObject>> sourcesVappToVmsMap = new HashMap<>();
        for (Map.Entry<String, SourceObject> entry : sourcesToClean.entrySet()) {
            SourceObject so = entry.getValue();
            BackupObject sourceBackupObject = InventoryUtils.get(gr, so.getSourceVid());
            // A source whose own backup object is a vApp becomes a key for itself; a child job
            // object is keyed under its parent. Either way only the first children list seen for a
            // vid is kept.
            if (sourceBackupObject.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                if (!sourcesVappToVmsMap.containsKey(so.getSourceVid())) {
                    sourcesVappToVmsMap.put(so.getSourceVid(), so.getChildren());
                }
            } else if (so instanceof ChildJobObject) {
                SourceObject parent = ((ChildJobObject) so).getParentJobObject();
                if (!sourcesVappToVmsMap.containsKey(parent.getSourceVid())) {
                    sourcesVappToVmsMap.put(parent.getSourceVid(), parent.getChildren());
                }
            }
        }

        if (sourcesVappToVmsMap.size() > 0) {
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                if (sourcesVappToVmsMap.containsKey(jobExecutionStep.getSourceVid())) {
                    List<JobExecutionStep> stepsToUpdate = collectChildSucceededSteps(sourcesVappToVmsMap.get(jobExecutionStep.getSourceVid()), jobExecutionSteps);
                    // A vApp step that finished, succeeded or failed, is marked FAILED together
                    // with its succeeded children; otherwise, for example when stopped, the
                    // children are given the vApp step's current state.
                    if (jobExecutionStep.isSucceeded() || jobExecutionStep.isFailed()) {
                        stepsToUpdate.add(jobExecutionStep);
                        jobExecutionStepService.markStepsByState(stepsToUpdate, JobExecutionStep.STATE.FAILED);
                    } else {
                        jobExecutionStepService.markStepsByState(stepsToUpdate, jobExecutionStep.getState());
                    }

                    // An alarm is raised only when some step was marked; the vApp step's state
                    // read here picks an error alarm for FAILED, a warning for STOPPED, and none
                    // for other states.
                    if (stepsToUpdate.size() > 0) {
                        BackupObject sourceBackupObject = InventoryUtils.get(gr, jobExecutionStep.getSourceVid());
                        if (jobExecutionStep.getState() == JobExecutionStep.STATE.FAILED) {
                            alerter.alarmError(EventConstants.SOURCE.JOB,
                                    new EventJoex133(job, sourceBackupObject,
                                            eventRenderingService.describe(getActivityType(), job.getHvType(), null)));
                        } else if (jobExecutionStep.getState() == JobExecutionStep.STATE.STOPPED) {
                            alerter.alarmWarning(EventConstants.SOURCE.JOB,
                                    new EventJoex132(job, sourceBackupObject,
                                            job.getName(),
                                            eventRenderingService.describe(getActivityType(), job.getHvType(), null)));
                        }
                    }
                }
            }
        }
    }

    /**
     * For each child, the first succeeded step with a matching source vid is taken; steps that are
     * not succeeded do not end the search. Null or empty children give an empty list, which stays
     * mutable because the caller may add the vApp step to it.
     */
    private List<JobExecutionStep> collectChildSucceededSteps(List<? extends SourceObject> sourceObjects, List<JobExecutionStep> jobExecutionSteps) {
        List<JobExecutionStep> childSucceededSteps = new ArrayList<>();
        if (sourceObjects != null && sourceObjects.size() > 0) {
            for (SourceObject so : sourceObjects) {
                for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                    if (jobExecutionStep.getSourceVid().equals(so.getSourceVid())) {
                        if (jobExecutionStep.isSucceeded()) {
                            childSucceededSteps.add(jobExecutionStep);
                            break;
                        }
                    }
                }
            }
        }
        return childSucceededSteps;
    }

    private Map<String, SourceObject> collectSourcesNeedToCleanup(List<String> sourceVidsFailed,
                                                                  List<String> sourceVidsSucceeded,
                                                                  List<? extends SourceObject> sourceObjects) {
        Map<String, SourceObject> cleanupItems = new HashMap<>();
        List<SourceObject> sourceObjectsFailed = new ArrayList<>();
        // A vid listed several times adds the same source object several times; the map below
        // removes the duplicates.
        for (String failedSoVid : sourceVidsFailed) {
            for (SourceObject so : sourceObjects) {
                if (so.getSourceVid().equals(failedSoVid)) {
                    sourceObjectsFailed.add(so);
                }
            }
        }

        if (sourceObjectsFailed.size() > 0) {
            for (SourceObject failedSo : sourceObjectsFailed) {
                // A failed parent contributes its children that have a succeeded step.
                if (failedSo.getChildren() != null && failedSo.getChildren().size() > 0) {
                    for (SourceObject childSo : failedSo.getChildren()) {
                        if (sourceVidsSucceeded.contains(childSo.getSourceVid())) {
                            if (!cleanupItems.containsKey(childSo.getSourceVid())) {
                                cleanupItems.put(childSo.getSourceVid(), childSo);
                            }
                        }
                    }
                } else if (failedSo instanceof ChildJobObject) {
                    SourceObject parent = ((ChildJobObject) failedSo).getParentJobObject();
                    for (SourceObject childSo : parent.getChildren()) {
                        if (sourceVidsSucceeded.contains(childSo.getSourceVid())) {
                            if (!cleanupItems.containsKey(childSo.getSourceVid())) {
                                cleanupItems.put(childSo.getSourceVid(), childSo);
                            }
                        }
                    }
                    if (sourceVidsSucceeded.contains(parent.getSourceVid())) {
                        if (!cleanupItems.containsKey(parent.getSourceVid())) {
                            cleanupItems.put(parent.getSourceVid(), parent);
                        }
                    }
                }
            }
        }

        return cleanupItems;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
