/*
 * Holds a step and its data-copy progress figures as nullable Long values; Lombok generates
 * accessors, equality and toString, and chained setters return this request so it can be filled in
 * one expression.
 */
package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportStepDataCopyProgressRequest {
    private JobExecutionStep jobExecutionStep;
    private Long speed;
    private Long dataTransferred;
    private Long dataTransferredUncompressed;
    private Long dataTransferredLastRetry;
    private Long dataTransferredUncompressedLastRetry;
    private Long duration;
    private Long bandwidthLimit;
}
