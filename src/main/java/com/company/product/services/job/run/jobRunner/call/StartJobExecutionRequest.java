package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Input of JobRunnerService.start: the created execution and the options of the run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartJobExecutionRequest {

    private JobExecution jobExecution;
    /** null means no limit */
    private DateTime deadline;
    private boolean scheduled;
    private Long jobScheduleId;
    private Long initiatedByUserId;

    /**
     * Same as isScheduled; the runner reads it with this name.
     */
    public boolean getScheduled() {
        return scheduled;
    }
}
