package com.company.product.services.aptare.core;

import com.company.product.services.aptare.core.log.JobExecutionStepLogService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The feed an external data collector (storage reporting) reads: one log row per job execution
 * step of supported backup and recovery jobs, kept current while steps run and removed after
 * {@link #RETENTION_DAYS} days.
 */
@Service
public class DataCollectorService {

    /** How long log rows are kept. */
    public static final int RETENTION_DAYS = 30;

    @Autowired
    private JobExecutionStepLogService jobExecutionStepLogService;

    @Autowired
    private GenericResolver gr;

    /**
     * Builds or refreshes the log row of one execution step.
     */
    public void createOrUpdate(Long jobExecutionStepId) throws DataCollectorServiceException {
        try {
            gr.write(() -> jobExecutionStepLogService.createOrUpdate(jobExecutionStepId));
        } catch (Exception e) {
            throw new DataCollectorServiceException(e);
        }
    }

    /**
     * Refreshes the log rows of every step of a finished job execution.
     */
    public void update(Long jobExecutionId) throws DataCollectorServiceException {
        try {
            List<Long> stepIds = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<Long> ids = new ArrayList<>();
                    JobExecution je = gr.get(JobExecution.class, jobExecutionId);
                    if (je != null) {
                        for (JobExecutionStep step : gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.asc("id"), "jobExecution", je)) {
                            ids.add(step.getId());
                        }
                    }
                    return (T) ids;
                }
            });
            for (Long stepId : stepIds) {
                createOrUpdate(stepId);
            }
        } catch (DataCollectorServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new DataCollectorServiceException(e);
        }
    }

    /**
     * Refreshes the state of the rows of running and waiting steps.
     */
    public void updateRunningState() throws DataCollectorServiceException {
        try {
            gr.write(() -> jobExecutionStepLogService.updateRunningState());
        } catch (Exception e) {
            throw new DataCollectorServiceException(e);
        }
    }

    /**
     * Removes the rows older than the retention.
     */
    public void removeOldData() throws DataCollectorServiceException {
        try {
            jobExecutionStepLogService.removeOlderThan(DatetimeUtils.getCurrentDatetime().minusDays(RETENTION_DAYS));
        } catch (Exception e) {
            throw new DataCollectorServiceException(e);
        }
    }
}
