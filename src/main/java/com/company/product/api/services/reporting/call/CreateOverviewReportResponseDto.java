package com.company.product.api.services.reporting.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tenant's overview (all jobs) report: the file of the requested type, the HTML version for the
 * mail body when there is one, the status of the last run and the number of jobs.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CreateOverviewReportResponseDto {

    private File report;
    private File htmlReport;
    private String lastRunStatus;
    private int jobCount;
}
