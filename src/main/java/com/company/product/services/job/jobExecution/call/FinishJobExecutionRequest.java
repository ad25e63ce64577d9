/*
 * Bundles a job execution with a target state and account info into one request object.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Chained accessors make each setter return the request itself.
 */
@Data
@Accessors(chain = true)
public class FinishJobExecutionRequest {
    private JobExecution jobExecution;
    private JobExecution.STATE state;
    private BasicAccountInfo stoppedByInfo;
}
