package com.company.product.api.services.job.summary.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Summary of one job object: its source and its target, and the state of its last run.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobObjectSummaryDto {

    private String vid;
    private MappedItemDto source;
    private MappedItemDto target;
    /** state of the object in its last run (a JobExecutionStep state name) */
    private String lastRunState;
}
