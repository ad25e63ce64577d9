/*
 * Immutable result holding a generated report and the int countMapHvTypeFailedVm. Lombok's
 * constructor takes them in declared order, with the report first.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CreateFailedMachineProtectionReportResponse {

    @Getter
    private final GeneratedReport report;

    @Getter
    private final int countMapHvTypeFailedVm;

}
