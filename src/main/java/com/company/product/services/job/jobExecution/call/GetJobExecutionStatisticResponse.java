/*
 * Wraps a list of job execution info entries as a response object.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@AllArgsConstructor
@Accessors(chain = true)
public class GetJobExecutionStatisticResponse {
    private List<JobExecutionInfo> executionInfo;
}
