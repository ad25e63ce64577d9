/*
 * Carries one job execution's progress report: a progress value, a planned object count,
 * per-step-state counts, transferred data amounts and the source and target transporter ids used.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;

import java.util.Collection;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportExecutionProgressRequest {
    private JobExecution jobExecution;
    private Integer progress;
    private Integer plannedJobObjects;
    /**
     * Keyed by step state, each with an integer value.
     */
    private Map<JobExecutionStep.STATE, Integer> states;
    private Long dataTransferred;
    private Long dataTransferredUncompressed;
    private Collection<Long> usedSourceTransporters;
    private Collection<Long> usedTargetTransporters;
    /**
     * Replaces the Lombok toString and prints only four fields, leaving out planned objects,
     * states and both transporter collections.
     */
    @Override
    public String toString() {
        return "ReportExecutionProgressRequest{" +
                "jobExecution=" + jobExecution +
                ", progress=" + progress +
                ", dataTransferred=" + dataTransferred +
                ", dataTransferredUncompressed=" + dataTransferredUncompressed +
                '}';
    }
}
