package com.company.product.api.services.reporting;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.call.CreateFailedMachineProtectionReportResponseDto;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.api.services.reporting.call.CreateProtectionCoverageReportResponseDto;

import org.joda.time.DateTime;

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

    /**
     * The failed-machine report of a job or group (all jobs when no vid is given) over the runs between the dates (a
     * missing date is no bound), for a client whose time zone is the given offset from UTC.
     */
    CreateFailedMachineProtectionReportResponseDto createFailedMachineProtectionReport(String targetVid, int clientOffsetMillis,
            ApiConstants.EXPORT_TYPE exportType, DateTime startDate, DateTime finishDate) throws Exception;
}
