package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

/**
 * Writes collected report data to a file of one output type. Writers are beans; the report
 * operations pick the ones that support the requested type.
 */
public interface ReportWriter {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    /**
     * Writes the report file, named fileName plus the type's extension, into the temporary folder.
     */
    GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException;
}
