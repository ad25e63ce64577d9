/*
 * Immutable pair of a step state and a nullable Boolean flag; @NonFinal keeps the class
 * subclassable despite @Value.
 */
package com.company.product.services.job.executionStep.dto;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class JobExecutionStepStateAndFullBackupDto {
    JobExecutionStep.STATE state;
    Boolean fullBackup;
}
