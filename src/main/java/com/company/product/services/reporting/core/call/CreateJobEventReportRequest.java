/*
 * Mutable request holding vid, eventId, client time zone and output type, with hand-written
 * accessors. Each setter returns this, so a request can be built in one chained expression.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTimeZone;

public class CreateJobEventReportRequest {
    private String vid;

    /**
     * The eventId is a boxed Long, so it stays null until set. The other reference fields likewise
     * stay null if no setter is called.
     */
    private Long eventId;

    private DateTimeZone clientZone;

    private ReportingConstants.OUTPUT_TYPE outputType;

    public String getVid() {
        return vid;
    }

    public CreateJobEventReportRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public Long getEventId() {
        return eventId;
    }

    public CreateJobEventReportRequest setEventId(Long eventId) {
        this.eventId = eventId;
        return this;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public CreateJobEventReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateJobEventReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    @Override
    public String toString() {
        // The output lists every field and is built from the current values at each call.
        return "CreateJobEventReportRequest{" +
                "vid='" + vid +
                ", eventId=" + eventId +
                ", clientZone=" + clientZone +
                ", outputType=" + outputType +
                '}';
    }
}
