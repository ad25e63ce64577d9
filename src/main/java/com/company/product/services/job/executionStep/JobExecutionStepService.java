/*
 * Keeps the stored records of job execution steps and announces each change. Every database access
 * goes through write or read, which run a Work lambda inside the resolver's write or read closure
 * and wrap any exception in JobExecutionStepServiceException. Update methods reload the step by id
 * inside the closure, change it and save it, and they skip the save when the step no longer
 * exists. After a write the jobs alerter sends a created or updated event; a failure to send is
 * only logged. Where the caller passes a step object, some methods copy the stored change onto it
 * as well.
 */
package com.company.product.services.job.executionStep;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.events.JobExecutionStepCreatedEvent;
import com.company.product.services.job.executionStep.events.JobExecutionStepUpdatedEvent;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Creates and updates the execution steps of job runs (one per job object and run) and answers
 * queries about them. Every change raises a transient step event.
 */
@Service
public class JobExecutionStepService {

    /**
     * Used both to log failures and to send the created and updated step events.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Resolver through which every read, write, reattach and query of steps in this service runs.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the per-hypervisor JobExecutionStepIntegration that lists a new step's logical
     * steps.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Creates the step of a job object for the execution.
     */
    public JobExecutionStep create(Job job, JobExecution jobExecution, SourceObject sourceObject, JobExecutionStep.STATE state,
            JobExecutionStep.VERIFICATION_STATE verificationState, DateTime started, Long jobScheduleId) throws JobExecutionStepServiceException {
        // Looked up outside the write closure and keyed by the job's hypervisor type. The list is
        // stored comma-joined by enum name, for example [A, B] becomes "A,B". It is stored as null
        // when the integration returns null.
        List<LogicalStep.STEP> logicalSteps = integrationLocatorService.getIntegrations(JobExecutionStepIntegration.class).get(job.getHvType())
                .getLogicalSteps(job.getType(), sourceObject.getSourceVid());
        JobExecutionStep step = write(() -> {
            // The job and the execution are reattached inside the write closure before the new
            // step links them. The name comes from the inventory item found by the source vid, and
            // progress starts at 0.
            JobExecutionStep s = new JobExecutionStep()
                    .setJob(gr.reattach(job))
                    .setJobExecution(gr.reattach(jobExecution))
                    .setSourceVid(sourceObject.getSourceVid())
                    .setName(InventoryUtils.getName(InventoryUtils.get(gr, sourceObject.getSourceVid())))
                    .setState(state)
                    .setVerificationState(verificationState)
                    .setStarted(started)
                    .setProgress(0)
                    .setJobScheduleId(jobScheduleId)
                    .setLogicalSteps(logicalSteps == null ? null : logicalSteps.stream().map(Enum::name).collect(Collectors.joining(",")));
            // The saved instance is what create returns, and its id is what goes into the created
            // event.
            return gr.save(s);
        });
        // The event is sent only after the write returned; if the write throws, no event is sent
        // and the exception propagates.
        notifyCreated(step);
        return step;
    }

    public JobExecutionStep getStep(Long jobExecutionStepId) {
        try {
            // Returns null both when no step has this id and when the read fails; a failure is
            // logged through the alerter.
            return read(() -> gr.get(JobExecutionStep.class, jobExecutionStepId));
        } catch (JobExecutionStepServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Stores the reported state, progress and start time. A terminal state sets the finish time
     * and, for SUCCEEDED, full progress.
     */
    public void reportStepProgress(ReportStepProgressRequest request) {
        JobExecutionStep reported = request.getJobExecutionStep();
        // A report without a step is ignored: nothing is written and no event is sent.
        if (reported == null) {
            return;
        }
        Long id = reported.getId();
        try {
            storeStepProgress(request, id);
        } catch (JobExecutionStepServiceException e) {
            // Callers report from their own run loops; a lost update must not pass silently.
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Sent even when the step no longer existed and nothing was saved.
        notifyUpdated(id);
    }

    private void storeStepProgress(ReportStepProgressRequest request, Long id) throws JobExecutionStepServiceException {
        write(() -> {
            JobExecutionStep step = gr.get(JobExecutionStep.class, id);
            if (step == null) {
                return null;
            }
            // The reported start time is applied before the state check below. So a report that
            // carries both RUNNING and a start time keeps its own time and does not get the
            // current time.
            if (request.getStarted() != null) {
                step.setStarted(request.getStarted());
            }
            if (request.getProgress() != null) {
                step.setProgress(request.getProgress());
            }
            if (request.getState() != null) {
                // A step moving from WAITING to RUNNING without any start time gets the current
                // time. For example, a step in WAITING with no start, reported as RUNNING with no
                // start time, gets started = now.
                if (step.getState() == JobExecutionStep.STATE.WAITING && request.getState() == JobExecutionStep.STATE.RUNNING && step.getStarted() == null) {
                    step.setStarted(DatetimeUtils.getCurrentDatetime());
                }
                step.setState(request.getState());
                // Every terminal report overwrites the finish time, so a second terminal report
                // moves it to the later moment.
                if (request.getState().isTerminal()) {
                    step.setFinished(DatetimeUtils.getCurrentDatetime());
                    if (request.getState() == JobExecutionStep.STATE.SUCCEEDED) {
                        step.setProgress(CommonConstants.PROGRESS_10000);
                    }
                }
            }
            return gr.save(step);
        });
    }

    /**
     * Each non-null field of the report overwrites the stored value. Unlike reportStepProgress, a
     * storage failure here is only logged, and no update event is sent.
     */
    public void reportStepDataCopyProgress(ReportStepDataCopyProgressRequest request) {
        JobExecutionStep reported = request.getJobExecutionStep();
        if (reported == null) {
            return;
        }
        Long id = reported.getId();
        try {
            write(() -> {
                JobExecutionStep step = gr.get(JobExecutionStep.class, id);
                if (step == null) {
                    return null;
                }
                if (request.getSpeed() != null) step.setSpeed(request.getSpeed());
                if (request.getDataTransferred() != null) step.setDataTransferred(request.getDataTransferred());
                if (request.getDataTransferredUncompressed() != null) step.setDataTransferredUncompressed(request.getDataTransferredUncompressed());
                if (request.getDataTransferredLastRetry() != null) step.setDataTransferredLastRetry(request.getDataTransferredLastRetry());
                if (request.getDataTransferredUncompressedLastRetry() != null) step.setDataTransferredUncompressedLastRetry(request.getDataTransferredUncompressedLastRetry());
                if (request.getDuration() != null) step.setDuration(request.getDuration());
                if (request.getBandwidthLimit() != null) step.setBandwidthLimit(request.getBandwidthLimit());
                return gr.save(step);
            });
            notifyUpdated(id);
        } catch (JobExecutionStepServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Records the logical step the step's processing is in (as the actions and the plugin report it).
     */
    public void updateLogicalStep(Long jobExecutionStepId, String logicalStep) {
        // A storage failure is logged and no event is sent. If the step is missing, nothing is
        // saved but the event is still sent.
        try {
            write(() -> {
                JobExecutionStep step = gr.get(JobExecutionStep.class, jobExecutionStepId);
                return step == null ? null : gr.save(step.setLogicalStep(logicalStep));
            });
            notifyUpdated(jobExecutionStepId);
        } catch (JobExecutionStepServiceException e) {
            alerter.error(e);
        }
    }

    public void updateTransportModes(Long jobExecutionStepId, Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        // Values are sorted before joining, so the same set always gives the same string: values
        // printing as B and A are stored as "A,B". An empty set stores an empty string.
        String modes = transportModes.stream().map(String::valueOf).sorted().collect(Collectors.joining(","));
        try {
            write(() -> {
                JobExecutionStep step = gr.get(JobExecutionStep.class, jobExecutionStepId);
                if (step == null) {
                    return null;
                }
                // isSource picks which of the two columns gets the string; the other column is
                // left untouched.
                if (isSource) {
                    step.setSourceTransportModes(modes);
                } else {
                    step.setTargetTransportModes(modes);
                }
                return gr.save(step);
            });
            notifyUpdated(jobExecutionStepId);
        } catch (JobExecutionStepServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Records the machine verification outcome of the step; a failure to store it is logged, the run goes on.
     */
    public void updateVerificationState(JobExecutionStep jobExecutionStep, JobExecutionStep.VERIFICATION_STATE verificationState) {
        // The caller's object gets the new state, and the event is sent, only after the write
        // succeeded.
        Long id = jobExecutionStep.getId();
        try {
            write(() -> {
                JobExecutionStep step = gr.get(JobExecutionStep.class, id);
                return step == null ? null : gr.save(step.setVerificationState(verificationState));
            });
        } catch (JobExecutionStepServiceException e) {
            alerter.error(e);
            return;
        }
        jobExecutionStep.setVerificationState(verificationState);
        notifyUpdated(id);
    }

    /**
     * Unlike the other update methods, a storage failure here propagates to the caller. A null
     * file stores a null path.
     */
    public void updateScreenshotPath(JobExecutionStep jobExecutionStep, File screenshot) throws JobExecutionStepServiceException {
        Long id = jobExecutionStep.getId();
        String path = screenshot == null ? null : screenshot.getAbsolutePath();
        write(() -> {
            JobExecutionStep step = gr.get(JobExecutionStep.class, id);
            return step == null ? null : gr.save(step.setScreenshotPath(path));
        });
        jobExecutionStep.setScreenshotPath(path);
        notifyUpdated(id);
    }

    /**
     * Records whether the run of the step's object makes a full backup and returns the stored step.
     */
    public JobExecutionStep updateLastRunBackupType(JobExecutionStep jobExecutionStep, boolean fullBackup) throws JobExecutionStepServiceException {
        Long id = jobExecutionStep.getId();
        // Returns null when the step no longer exists.
        JobExecutionStep result = write(() -> {
            JobExecutionStep step = gr.get(JobExecutionStep.class, id);
            return step == null ? null : gr.save(step.setFullBackup(fullBackup));
        });
        notifyUpdated(id);
        // In that case the caller's own object, with the flag set on it, is returned instead of
        // the stored step.
        return result != null ? result : jobExecutionStep.setFullBackup(fullBackup);
    }

    /**
     * Sets the given state on all steps; a terminal state also sets their finish time.
     */
    public void markStepsByState(Collection<JobExecutionStep> steps, JobExecutionStep.STATE state) throws JobExecutionStepServiceException {
        // Each step is stored in its own write through reportStepProgress. A storage failure there
        // surfaces as IllegalStateException and ends the loop, and steps handled before it stay
        // changed.
        for (JobExecutionStep s : steps) {
            reportStepProgress(new ReportStepProgressRequest().setJobExecutionStep(s).setState(state));
            // Keeps the caller's objects in line with what was just stored.
            s.setState(state);
        }
    }

    public List<JobExecutionStep> getByJobExecution(JobExecution jobExecution) throws JobExecutionStepServiceException {
        // Ordered by ascending id.
        return read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.asc("id"), "jobExecution", gr.reattach(jobExecution)));
    }

    /**
     * The latest step of the job for one of the source vids in one of the states, or null.
     */
    public JobExecutionStep getLastStepBySourceVidsAndStates(Collection<String> sourceVids, Job job, Collection<JobExecutionStep.STATE> states) throws JobExecutionStepServiceException {
        // Sorted by descending id and limited to one row, so this is the step with the highest id
        // among those matching.
        List<JobExecutionStep> steps = read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("id").max(1),
                "job", gr.reattach(job), "sourceVid", sourceVids, "state", states));
        // No match gives null rather than an empty result.
        return steps.isEmpty() ? null : steps.get(0);
    }

    /**
     * The two latest steps of the job for the source vid, newest first.
     */
    public List<JobExecutionStep> getTwoLastExecutionSteps(Job job, String sourceVid) throws JobExecutionStepServiceException {
        // Sorted by descending id and limited to two rows, so the list holds zero, one or two
        // steps.
        return read(() -> gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.desc("id").max(2),
                "job", gr.reattach(job), "sourceVid", sourceVid));
    }

    /**
     * Throwable is caught, so a failed event never turns an already stored change into an error
     * for the caller.
     */
    private void notifyCreated(JobExecutionStep step) {
        try {
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionStepCreatedEvent(step.getId()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void notifyUpdated(Long stepId) {
        try {
            alerter.eventInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionStepUpdatedEvent(stepId));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Runs the work in the resolver's write closure and returns its result. Any exception, from
     * the work or from the resolver, is wrapped with its original as the cause.
     */
    private <T> T write(Work<T> work) throws JobExecutionStepServiceException {
        try {
            return gr.writeAndReturn(closure(work));
        } catch (Exception e) {
            throw new JobExecutionStepServiceException(e);
        }
    }

    /**
     * Same as write, but inside the resolver's read closure.
     */
    private <T> T read(Work<T> work) throws JobExecutionStepServiceException {
        try {
            return gr.readAndReturn(closure(work));
        } catch (Exception e) {
            throw new JobExecutionStepServiceException(e);
        }
    }

    /**
     * Adapts Work to ExecuteAndReturnClosure, whose execute method is generic in its own type U.
     * The result is therefore cast unchecked to whatever U the resolver call infers; write and
     * read keep that type equal to the Work's T.
     */
    private static <T> ExecuteAndReturnClosure closure(Work<T> work) {
        return new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <U> U execute() throws Exception {
                return (U) work.run();
            }
        };
    }

    /**
     * Unlike Supplier, its run method may throw checked exceptions, which write and read then
     * wrap.
     */
    @FunctionalInterface
    private interface Work<T> {
        T run() throws Exception;
    }
}
