/*
 * Result holding only the generated report, which is set by the all-args constructor and read
 * through a Lombok getter.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class CreateReportResponse {

    @Getter
    private GeneratedReport report;

}
