/*
 * Creates, updates and lists execution records of site recovery actions inside write or read
 * closures of the generic resolver. create starts a record as RUNNING at progress 0, report later
 * merges progress and state into it by id, and getByJobExecution returns a job execution's records
 * ordered by action position. Each failure inside a closure surfaces as
 * SiteRecoveryActionExecutionServiceException.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the execution record of each site recovery action run within a job execution.
 */
@Service
public class SiteRecoveryActionExecutionService {

    @Autowired
    private GenericResolver gr;

    /**
     * Creates the RUNNING execution of the action at the given position of the job execution.
     */
    public SiteRecoveryActionExecution create(JobExecution jobExecution, SiteRecoveryAction action, int position) throws SiteRecoveryActionExecutionServiceException {
        // The record is built and saved inside one write closure, and the caller gets back
        // whatever gr.save returns.
        return write(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                // The job execution is reattached inside the closure so the new record links to it
                // there; position is taken as given, with no check for an existing record at that
                // position.
                SiteRecoveryActionExecution execution = new SiteRecoveryActionExecution()
                        .setJobExecution(gr.reattach(jobExecution))
                        .setActionUuid(action.getUuid())
                        .setActionType(action.getType())
                        .setActionPosition(position)
                        .setState(SiteRecoveryActionExecution.STATE.RUNNING)
                        .setProgress(0)
                        .setStarted(DatetimeUtils.getCurrentDatetime());
                return (T) gr.save(execution);
            }
        });
    }

    /**
     * Stores the reported progress and state. A terminal state sets the finish time; SUCCEEDED
     * sets full progress.
     */
    public void report(ReportSiteRecoveryActionExecutionRequest request) throws SiteRecoveryActionExecutionServiceException {
        // The id is read before the closure runs, so a request without an execution fails outside
        // the write, not inside it.
        Long id = request.getSiteRecoveryActionExecution().getId();
        write(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                SiteRecoveryActionExecution execution = gr.get(SiteRecoveryActionExecution.class, id);
                // An unknown id is ignored without error and nothing is saved.
                if (execution == null) {
                    return null;
                }
                // A null progress leaves the stored value untouched.
                if (request.getProgress() != null) {
                    execution.setProgress(request.getProgress());
                }
                // A null state leaves the state and finish time unchanged; if progress is null as
                // well, the record is saved with no changes.
                if (request.getState() != null) {
                    execution.setState(request.getState());
                    if (request.getState().isTerminal()) {
                        // Only terminal states set the finish time, and a non-terminal state
                        // leaves any earlier finish time in place.
                        execution.setFinished(DatetimeUtils.getCurrentDatetime());
                    }
                    if (request.getState() == SiteRecoveryActionExecution.STATE.SUCCEEDED) {
                        // This runs after the progress copy, so SUCCEEDED overrides it: a request
                        // with progress 4200 and state SUCCEEDED stores PROGRESS_10000.
                        execution.setProgress(CommonConstants.PROGRESS_10000);
                    }
                }
                return (T) gr.save(execution);
            }
        });
    }

    public List<SiteRecoveryActionExecution> getByJobExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Results are sorted ascending by actionPosition, and the job execution is
                    // reattached within the read closure before it is used as the filter value.
                    return (T) gr.getMultipleByAttribute(SiteRecoveryActionExecution.class, Restriction.asc("actionPosition"),
                            "jobExecution", gr.reattach(jobExecution));
                }
            });
        } catch (Exception e) {
            // Any failure of the read is wrapped, the same as for writes.
            throw new SiteRecoveryActionExecutionServiceException(e);
        }
    }

    private <T> T write(ExecuteAndReturnClosure closure) throws SiteRecoveryActionExecutionServiceException {
        try {
            // Every write runs through here, so each exception thrown inside the closure reaches
            // callers as the service exception.
            return gr.writeAndReturn(closure);
        } catch (Exception e) {
            throw new SiteRecoveryActionExecutionServiceException(e);
        }
    }
}
