package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.Map;

import org.joda.time.DateTimeZone;

/**
 * Turns the machines whose protection failed (by hypervisor type) into report data of the output
 * types it supports.
 */
public interface FailedProtectedMachineReportDataCollector {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> failedMachines)
            throws ReportingServiceException;
}
