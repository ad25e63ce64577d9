package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;

import org.joda.time.DateTimeZone;

/**
 * Gathers the protection coverage data (protected and unprotected items of every hypervisor
 * type) in the form of the output types it supports.
 */
public interface ProtectionCoverageDataCollector {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    SourceDataDto collectData(ReportingConstants.OUTPUT_TYPE outputType, DateTimeZone clientZone) throws ReportingServiceException;

    int getProtectedItemAmount(SourceDataDto sourceDataDto);

    int getTotalItemAmount(SourceDataDto sourceDataDto);
}
