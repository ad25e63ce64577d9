/*
 * Carries a job execution with its duration and speed values for a summary statistics update.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UpdateSummaryStatisticsRequest {
    private JobExecution jobExecution;
    private Long duration;
    private Long speed;
}
