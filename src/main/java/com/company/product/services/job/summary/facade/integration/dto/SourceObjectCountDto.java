package com.company.product.services.job.summary.facade.integration.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * How many of a job's sources are VMs and how many VM templates.
 */
@Getter
@ToString
@AllArgsConstructor
public class SourceObjectCountDto {

    private final int vmCount;

    private final int vmTemplateCount;
}
