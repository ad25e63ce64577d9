package com.company.product.api.services.reporting;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.api.services.reporting.call.CreateProtectionCoverageReportResponseDto;

/**
 * Reports a tenant builds for its MSP, which mails them with those of its other tenants.
 */
public interface ReportingManagement {

    /**
     * The overview report, for a client whose time zone is the given offset from UTC.
     */
    CreateOverviewReportResponseDto createOverviewReport(int clientOffsetMillis, ApiConstants.EXPORT_TYPE exportType) throws Exception;

    /**
     * The protection coverage report, for a client whose time zone is the given offset from UTC.
     */
    CreateProtectionCoverageReportResponseDto createProtectionCoverageReport2(int clientOffsetMillis, ApiConstants.EXPORT_TYPE exportType)
            throws Exception;
}
