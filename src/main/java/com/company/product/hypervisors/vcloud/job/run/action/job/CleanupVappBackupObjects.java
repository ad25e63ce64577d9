/*
 * Runs after a backup job's main run to undo partial vApp backups: when any member of a vApp
 * failed, it removes the backup data written for the vApp's succeeded members and then fails their
 * execution steps. postRun skips jobs whose sources are all VMs. runInternal splits the execution
 * steps into succeeded and failed source vids and asks collectSourcesNeedToCleanup which sources
 * to clean. It runs cleanupBackupObject for each of those sources that has a backup object, and
 * then runs updateStepsState even if a cleanup throws. updateStepsState changes step states and
 * raises job alarms.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CleanupVappBackupObjects.BEAN_NAME)
@Scope("prototype")
public class CleanupVappBackupObjects extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "CleanupVappBackupObjects";

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Only backup jobs are accepted; assertSupportedJob checks the job against this set before any
     * source is read.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            //
            Job.TYPE.BACKUP
            //
    );

    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);
            // With no vApp among the sources there are no vApp members to roll back, so the action
            // reports skipped and does nothing else.
            if (VcloudJobUtils.areAllSourceObjectsVm(sourceObjects)) {
                return RunJobActionResponse.skipped();
            }

            return runInternal(jobRunContext, job, sourceObjects);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }


    private RunJobActionResponse runInternal(JobRunContext jobRunContext, Job job, List<? extends SourceObject> sourceObjects) throws JobRunnerException {
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);

            // Every step lands in exactly one of these lists: succeeded when isSucceeded is true,
            // failed otherwise, so stopped or unfinished steps count as failed here.
            List<String> failedSourceVids = new ArrayList<>();
            List<String> succeededSourceVids = new ArrayList<>();
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                if (jobExecutionStep.isSucceeded()) {
                    succeededSourceVids.add(jobExecutionStep.getSourceVid());
                } else {
                    failedSourceVids.add(jobExecutionStep.getSourceVid());
                }
            }

            Map<String, SourceObject> sourcesToClean = collectSourcesNeedToCleanup(failedSourceVids, succeededSourceVids, sourceObjects);
            // An empty map means no vApp had both a failed and a succeeded member, so no backup
            // data or step state is touched.
            if (sourcesToClean.size() > 0) {
                try {
                    for (Map.Entry<String, SourceObject> entry: sourcesToClean.entrySet()) {
                        SourceObject so = entry.getValue();
                        BackupObject backupObject = (BackupObject) InventoryUtils.get(gr, so.getTargetVid());
                        // A source whose target vid resolves to no inventory item has nothing to
                        // remove and is skipped, but it is still passed to updateStepsState.
                        if (backupObject != null) {
                            cleanupBackupObject(so, backupObject);
                        }
                    }
                } finally {
                    // fail/succeed execution steps in order for to change Job's state, etc.
                    updateStepsState(sourcesToClean, jobExecutionSteps, job);
                }
            }

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }


    private void cleanupBackupObject(SourceObject sourceObject, BackupObject backupObject) throws BackupObjectServiceException, BackupServiceException {
        List<Savepoint> savepoints = backupObjectService.getSavepoints(backupObject);
        // A null or single-element savepoint list falls to the else branch, which removes the
        // whole backup object; with three savepoints only the one at index 2 is removed.
        if (savepoints != null && savepoints.size() > 1) {
            /**
             * In case we have more than 1 SP we will delete just one of them.
             * Usually newly created SP is last in the list.
             * By removing latest/last SP we are keeping the previous "backup" of the vApp.
             *
             * Current implementation supposed that vApp is backed up to the same backup object / backup unit
             */
            RemoveSavepointsRequest removeSpRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.VAPP_CLEAN_UP)
                    .setBo(backupObject)
                    .setSpList(CollectionUtils.arl(savepoints.get(savepoints.size() - 1)));//last
            backupService.removeBackupObjectSavepoints(removeSpRequest);
        } else {
            // The source's target vid is cleared and saved before the backup object is destroyed,
            // so the source no longer points at the removed object.
            sourceObject.setTargetVid(null);
            gr.save(sourceObject);

            RemoveBackupObjectRequest removeBoRequest = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.VAPP_CLEAN_UP)
                    .setBo(backupObject)
                    .setDestroy(true);
            backupService.removeBackupObject(removeBoRequest);
        }
    }

    /**
     * Marks the steps of vApps touched by the cleanup and raises one alarm per vApp step whose own
     * state is FAILED or STOPPED after the marking.
     */
    private void updateStepsState(Map<String, SourceObject> sourcesToClean, List<JobExecutionStep> jobExecutionSteps, Job job) throws JobExecutionStepServiceException {
        // Keys are vApp source vids and values are their child sources; both branches below add a
        // vApp only if it is not already a key.
        Map<String, List<? extends SourceObject>> sourcesVappToVmsMap = new HashMap<>();

        // get map of parent child for vApps backup
        for (Map.Entry<String, SourceObject> entry: sourcesToClean.entrySet()) {
            SourceObject so = entry.getValue();
            // A cleaned vApp is keyed by its own vid, and a cleaned child is keyed by its parent's
            // vid, so a vApp and its VM land on one entry.
            if (VcloudJobUtils.isVapp(so.getSourceVid())) {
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
            for (JobExecutionStep jobExecutionStep: jobExecutionSteps) {
                if (sourcesVappToVmsMap.containsKey(jobExecutionStep.getSourceVid())) {
                    // Only steps whose vid is a vApp key are handled; the child list is rebuilt
                    // for each such step.
                    List<JobExecutionStep> stepsToUpdate = collectChildSucceededSteps(sourcesVappToVmsMap.get(jobExecutionStep.getSourceVid()), jobExecutionSteps);

                    // A vApp step that has finished, whether succeeded or failed, is added to the
                    // list, and the list is marked FAILED; for any other state the succeeded child
                    // steps take over the vApp step's state, for example STOPPED.
                    if (jobExecutionStep.isSucceeded() || jobExecutionStep.isFailed()) {
                        stepsToUpdate.add(jobExecutionStep);
                        jobExecutionStepService.markStepsByState(stepsToUpdate, JobExecutionStep.STATE.FAILED);
                    } else {
                        jobExecutionStepService.markStepsByState(stepsToUpdate, jobExecutionStep.getState());
                    }

                    // No alarm is raised when the vApp has no succeeded child steps and its own
                    // step was neither succeeded nor failed.
                    if (stepsToUpdate.size() > 0) {
                        Vapp vApp = (Vapp) InventoryUtils.get(gr, jobExecutionStep.getSourceVid());
                        // The vApp step's state is read after the markStepsByState call, and only
                        // FAILED and STOPPED raise an alarm.
                        if (jobExecutionStep.getState() == JobExecutionStep.STATE.FAILED) {
                            alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex133(job, vApp, eventRenderingService.describe(getActivityType(), job.getHvType(), null)));
                        } else if (jobExecutionStep.getState() == JobExecutionStep.STATE.STOPPED){
                            alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventJoex132(job, vApp, job.getName(), eventRenderingService.describe(getActivityType(), job.getHvType(), null)));
                        }
                    }
                }
            }
        }
    }


    /**
     * For each child, returns the first succeeded step with the same source vid, so there is at
     * most one step per child. Null or empty children give an empty list, which the caller may
     * still add to.
     */
    private List<JobExecutionStep> collectChildSucceededSteps(List<? extends SourceObject> sourceObjects, List<JobExecutionStep> jobExecutionSteps) {
        List<JobExecutionStep> childSucceededSteps = new ArrayList<>();

        if (sourceObjects != null && sourceObjects.size() > 0) {
            for (SourceObject so: sourceObjects) {
                for (JobExecutionStep jobExecutionStep: jobExecutionSteps) {
                    if (jobExecutionStep.getSourceVid().equals(so.getSourceVid()) && jobExecutionStep.isSucceeded()) {
                        childSucceededSteps.add(jobExecutionStep);
                        break;
                    }
                }
            }
        }

        return childSucceededSteps;
    }


    // succeeded members of every vApp that has a failed member
    private Map<String, SourceObject> collectSourcesNeedToCleanup(List<String> sourceVidsFailed, List<String> sourceVidsSucceeded, List<? extends SourceObject> sourceObjects) {
        // Each key is a source vid, so a source reached through several failed siblings is stored
        // once.
        Map<String, SourceObject> cleanupItems = new HashMap<>();

        List<SourceObject> sourceObjectsFailed = new ArrayList<>();
        // A failed vid with no matching source object is dropped; when several sources share a
        // vid, only the first one is matched.
        for (String failedSoVid: sourceVidsFailed) {
            for (SourceObject so: sourceObjects) {
                if (so.getSourceVid().equals(failedSoVid)) {
                    sourceObjectsFailed.add(so);
                    break;
                }
            }
        }

        if (sourceObjectsFailed.size() > 0) {
            for (SourceObject failedSo: sourceObjectsFailed) {
                // Example: vApp A has VM1 and VM2, and VM1 failed while VM2 and A succeeded. If
                // the failed source is A itself, only its succeeded children are chosen here, and
                // A is not chosen because its step failed.
                if (VcloudJobUtils.isVapp(failedSo.getSourceVid())) {
                    if (failedSo.getChildren() != null && failedSo.getChildren().size() > 0) {
                        for (SourceObject childSo: failedSo.getChildren()) {
                            if (sourceVidsSucceeded.contains(childSo.getSourceVid())) {
                                if (!cleanupItems.containsKey(childSo.getSourceVid())) {
                                    cleanupItems.put(childSo.getSourceVid(), childSo);
                                }
                            }
                        }
                    }
                } else if (failedSo instanceof ChildJobObject) {
                    // In the same example, with failed VM1 as a child, its parent A gives VM2, and
                    // A is also added because its step succeeded, so the result is {VM2, A}.
                    SourceObject parent = ((ChildJobObject) failedSo).getParentJobObject();
                    for (SourceObject childSo: parent.getChildren()) {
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
        // The post-run weight is a constant 1 whatever the context.
        return 1;
    }
}
