/*
 * Builds one waiting execution step for each source object of a job, in the order the job service
 * resolves, and hands a map of per-source step metadata to the run context. The run method walks
 * the ordered sources, raises an alarm or logs a warning for those that no longer exist, and
 * decides for each remaining source whether its step will run, be skipped or fail. Run-type rules
 * live in determineRunType, which may read the previous execution's steps. All failures, including
 * thrown ones, come back as a failed response instead of propagating.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.events.SourceItemNotFoundRunAlarm;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates job execution steps
 */
@Component(CreateExecutionSteps.BEAN_NAME)
@Scope("prototype")
public class CreateExecutionSteps extends AbstractJobAction implements SupportsMainRun {

    /**
     * Bean name used by the component annotation; the prototype scope gives each lookup a new
     * instance.
     */
    public static final String BEAN_NAME = "CreateExecutionSteps";

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobService jobService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            // The job execution is loaded by the id carried in the run context, and the job itself
            // is reached through it.
            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

            // Create steps for objects in job
            Job job = jobExecution.getJob();
            // The count including child objects only sizes the map and list below. The loop itself
            // walks the resolved execution order.
            int sourceSize = jobService.getSourceObjectsIncludeChildren(job).size();
            Map<String, ExecutionStepMetadata> jobObjectToStep = new HashMap<>(sourceSize);
            List<Long> executionStepIdList = new ArrayList<>(sourceSize);
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
            // Any verification type other than NONE makes each new step start with verification
            // state WAITING; with NONE the verification state is null.
            boolean vmVerificationEnabled = job.getJobOptions().getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;
            String[] sourceVids = jobExecution.getSourceVids();
            // A null set means the execution named no specific sources. Only the SPECIFIC run type
            // requires it and fails without it.
            Set<String> sourceVidsToProcess = sourceVids == null ? null : CollectionUtils.set(sourceVids);
            // Number of source entities that were deleted by the user and raised an alarm
            int sourceEmptyCount = 0;
            // Dismiss source-not-found alarms left from earlier runs
            if (alerter.existNotDismissed(job, SourceItemNotFoundRunAlarm.class)) {
                // Dismissal happens before the loop, so only alarms raised for missing sources in
                // this run stay active.
                alerter.dismissAlarmsWithName(SourceItemNotFoundRunAlarm.class);
            }
            for (int i = 0; i < orderedList.size(); i++) {
                SourceObject jo = orderedList.get(i);
                // A null result means the inventory object behind this source is gone, so no step
                // is created for it.
                Identifiable sourceObject = InventoryUtils.get(gr, jo.getSourceVid());
                if (sourceObject == null) {
                    // Source removed by the user: raise an alarm for supported job types
                    Job.TYPE jobType = job.getType();
                    // A set removal timestamp marks a source the user deleted. Only these, for the
                    // three job types in showAlarmWhenSourceIsEmpty, raise an alarm and count
                    // toward sourceEmptyCount.
                    boolean sourceObjectsWasDeletedByUser = jo.getRemoveBoDatetime() != null;
                    if (sourceObjectsWasDeletedByUser &&
                            showAlarmWhenSourceIsEmpty(jobType)) {
                        EventConstants.ACTIVITY activity = JobUtils.toEventActivity(jobType, job.getTargetStorageType());
                        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType());
                        alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotFoundRunAlarm(job, jo, descriptor));
                        sourceEmptyCount ++;
                    } else {
                        // And log the rest
                        alerter.l7warn(Lang.get("services.jobrunner.job.action.source.not.found", jo.getSourceVid()));
                    }
                } else {
                    // The run type is computed before the step is created, so an unsupported run
                    // type throws and no step is created for this source.
                    ExecutionStepMetadata.RUN_TYPE runType = determineRunType(jo, jobExecution.getRunType(), context, sourceVidsToProcess);
                    JobExecutionStep step = jobExecutionStepService.create(
                            job,
                            jobExecution,
                            jo,
                            JobExecutionStep.STATE.WAITING,
                            vmVerificationEnabled ? JobExecutionStep.VERIFICATION_STATE.WAITING : null,
                            request.getContext().getJobRunStatistics().getJobStarted(),
                            context.getJobSchedule() != null ? context.getJobSchedule().getId() : null);

                    CommonConstants.HvType sourceHvType;
                    // Backup sources take their hypervisor type from the stored backup object;
                    // other sources derive it from the vid's type info.
                    if (InventoryTypeService.isBackup(jo.getSourceVid())) {
                        BackupObject backupObject = InventoryUtils.getExisting(gr, jo.getSourceVid());
                        sourceHvType = backupObject.getHvType();
                    } else {
                        sourceHvType = InventoryTypeService.getTypeInfoFromVid(jo.getSourceVid()).getHvType();
                    }
                    ExecutionStepMetadata metadata = new ExecutionStepMetadata(
                            step.getId(),
                            new SourceObjectInfo(jo.getSourceVid(), sourceObject.getName(), sourceObject.getId(), sourceHvType, jo instanceof ChildJobObject),
                            runType, i);
                    jobObjectToStep.put(InventoryTypeService.toVid(jo), metadata);
                    executionStepIdList.add(step.getId());
                }
            }
            // Only alarmed sources are counted, so the run fails here only when every source
            // raised an alarm. With three sources, two alarmed and one only logged, 2 != 3 and the
            // run continues with no steps. An empty ordered list also gives 0 == 0 and fails here.
            if (sourceEmptyCount == orderedList.size()) {
                // Log using Alerter only, without raising an alarm
                alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.all.source.not.found");
                // The failure is marked as not retryable.
                return RunJobActionResponse.failed(Lang.toKey("services.jobrunner.job.action.all.source.not.found")).setCanRetry(false);
            }

            // Reached only when not every source raised an alarm. The step metadata and the
            // WAITING step ids are then published to the context and its statistics.
            context.addActionState(new ExecutionStepState(jobObjectToStep));
            context.getJobRunStatistics().registerSteps(executionStepIdList, JobExecutionStep.STATE.WAITING);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any throwable is reported and turned into a failed response, so the caller never
            // sees the exception.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Precedence: a stopped source is always SKIP. An initially failed one starts as FAIL; for ALL
     * it stays FAIL, but the run-type switch can replace it.
     */
    private ExecutionStepMetadata.RUN_TYPE determineRunType(SourceObject jo, JobExecution.RUN_TYPE runType, JobRunContext context, @N Set<String> sourceVidsToProcess) throws JobExecutionServiceException {
        ExecutionStepMetadata.RUN_TYPE stepRunType = ExecutionStepMetadata.RUN_TYPE.RUN;
        String sourceVid = jo.getSourceVid();
        if (context.isInInitiallyFailedSourceVids(sourceVid)) {
            stepRunType = ExecutionStepMetadata.RUN_TYPE.FAIL;
        }
        if (context.isInStoppedSourceVids(sourceVid)) {
            stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
        } else {
            // Only ALL, NOT_PROCESSED_ON_LAST_RUN and SPECIFIC are accepted; any other run type
            // throws.
            switch (runType) {
                case ALL:
                    break;
                case NOT_PROCESSED_ON_LAST_RUN:
                    // Here we should check, was vm previously (before execution) in succeeded state
                    JobExecutionStep lastStep = getLastExecutionStepWithoutSkipped(jo);
                    // A source whose step in the compared execution succeeded or was skipped is
                    // skipped now. A missing step, or fewer than two executions, leaves the
                    // earlier value.
                    if (lastStep != null && (lastStep.isSucceeded() || lastStep.getState() == JobExecutionStep.STATE.SKIPPED)) {
                        stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
                    }
                    break;
                case SPECIFIC:
                    if (sourceVidsToProcess == null) {
                        throw new FeatureNotSupportedException("unsupported condition: empty VMs to run");
                    }
                    // The membership test replaces any earlier value, including FAIL. A source in
                    // the set runs and every other source is skipped.
                    stepRunType = sourceVidsToProcess.contains(sourceVid) ?
                            ExecutionStepMetadata.RUN_TYPE.RUN :
                            ExecutionStepMetadata.RUN_TYPE.SKIP;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported run type: " + runType);
            }
        }
        return stepRunType;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // This action always reports a fixed weight of 1, whatever the context.
        return 1;
    }

    /**
     * Check sourceObject at lest past JobExecution in not skipped state
     * @param sourceObject object for run
     * @return JobExecutionStep step or null
     */
    private JobExecutionStep getLastExecutionStepWithoutSkipped(SourceObject sourceObject) throws JobExecutionServiceException {

        // Looks up the two latest non-skipped executions of the source's job. Steps are then
        // matched by both source vid and execution.
        Job job = gr.reattach(sourceObject.getJob());
        List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutionsWithoutSkipped(job);
        // check that we have two entries to compare
        if (jobExecutions.size() != 2) {
            // Any count other than exactly two, including zero or one, gives null, which the
            // caller treats as nothing to skip.
            return null;
        }
        // The second of the two returned executions is the one whose steps are searched.
        JobExecution lastRun = jobExecutions.get(1);
        List<JobExecutionStep> steps = gr.getMultipleByAttribute(JobExecutionStep.class,
                null, "sourceVid", sourceObject.getSourceVid(), "jobExecution", lastRun);
        if (steps.isEmpty()) {
            return null;
        }
        return steps.get(0); // We assume that here is only one run for an object - restart is not considered
    }

    /**
     * Only recovery, backup copy and replication jobs raise an alarm for a source the user
     * deleted. For any other job type such a source is only logged as a warning.
     */
    private boolean showAlarmWhenSourceIsEmpty(Job.TYPE jobType) {
        return (jobType == Job.TYPE.RECOVERY_VMS
                || jobType == Job.TYPE.BACKUP_COPY
                || jobType == Job.TYPE.REPLICATION);
    }
}
