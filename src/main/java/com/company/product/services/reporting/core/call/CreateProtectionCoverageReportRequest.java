/*
 * Mutable request that holds only a client time zone and an output type, with hand-written
 * getters. Each setter returns this so the two setters can be chained.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTimeZone;

public class CreateProtectionCoverageReportRequest {
    private DateTimeZone clientZone;

    private ReportingConstants.OUTPUT_TYPE outputType;

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public CreateProtectionCoverageReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateProtectionCoverageReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    @Override
    public String toString() {
        // Both fields are printed as their own toString results and show as null when unset.
        return "CreateProtectionCoverageReportRequest{" +
                "clientZone=" + clientZone +
                ", outputType=" + outputType +
                '}';
    }
}
