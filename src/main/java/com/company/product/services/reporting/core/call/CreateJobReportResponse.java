/*
 * Immutable result pairing a generated report with a last-run status string and an int job count,
 * passed to the constructor in that order.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CreateJobReportResponse {
    @Getter
    private final GeneratedReport report;

    @Getter
    private final String lastRunStatus;

    @Getter
    private final int jobCount;
}
