/*
 * Immutable result holding a generated report, a total item count and a protected item count; the
 * constructor takes them in that order.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CreateProtectionCoverageReportResponse {
    @Getter
    private final GeneratedReport report;

    @Getter
    private final int totalItemAmount;

    @Getter
    private final int protectedItemAmount;
}
