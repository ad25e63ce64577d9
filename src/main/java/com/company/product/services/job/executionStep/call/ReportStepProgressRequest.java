package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A progress report of one execution step. A null field leaves the stored value unchanged.
 */
@Data
@Accessors(chain = true)
public class ReportStepProgressRequest {
    private JobExecutionStep jobExecutionStep;
    private JobExecutionStep.STATE state;
    /** in hundredths of a percent */
    private Integer progress;
    private DateTime started;
}
