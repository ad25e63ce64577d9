/*
 * Holds data for a coverage report: a header, total and protected item counts, summary rows as
 * string arrays, and per-hypervisor details.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportProtectionCoverageInfoDto {

    private HeaderInfoDto headerInfo;

    private int totalItemAmount;
    private int protectedItemAmount;

    private List<String[]> summaryList;
    private List<ProtectedHypervisorInfoDto> detailList;
}
