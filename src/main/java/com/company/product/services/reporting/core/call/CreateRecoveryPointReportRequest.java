/*
 * Mutable request holding a client time zone, output type, an id with its resource type, and a
 * start/finish date range, all with hand-written accessors. Each setter returns this, so a request
 * is usually built by chaining setters on a new instance. Every field is a reference type, so any
 * value not set stays null.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.reporting.core.ReportingConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CreateRecoveryPointReportRequest {

    private DateTimeZone clientZone;

    private ReportingConstants.OUTPUT_TYPE outputType;

    /**
     * The id is paired with type, which says what kind of resource the id refers to.
     */
    private Long id;

    private ResourceConstants.TYPE type;

    /**
     * Together with finishDate this bounds the period of the report. The class itself does not
     * check that the start comes before the finish.
     */
    private DateTime startDate;

    private DateTime finishDate;

    public ReportingConstants.OUTPUT_TYPE getOutputType() {
        return outputType;
    }

    public CreateRecoveryPointReportRequest setOutputType(ReportingConstants.OUTPUT_TYPE outputType) {
        this.outputType = outputType;
        return this;
    }

    public Long getId() {
        return id;
    }

    public CreateRecoveryPointReportRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public ResourceConstants.TYPE getType() {
        return type;
    }

    public CreateRecoveryPointReportRequest setType(ResourceConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public CreateRecoveryPointReportRequest setStartDate(DateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public DateTime getFinishDate() {
        return finishDate;
    }

    public CreateRecoveryPointReportRequest setFinishDate(DateTime finishDate) {
        this.finishDate = finishDate;
        return this;
    }

    public DateTimeZone getClientZone() {
        return clientZone;
    }

    public CreateRecoveryPointReportRequest setClientZone(DateTimeZone clientZone) {
        this.clientZone = clientZone;
        return this;
    }

    @Override
    public String toString() {
        // All six fields are printed in declaration order, and unset values appear as null.
        return "CreateRecoveryPointReportRequest{" +
                "clientZone=" + clientZone +
                ", outputType=" + outputType +
                ", id=" + id +
                ", type=" + type +
                ", startDate=" + startDate +
                ", finishDate=" + finishDate +
                '}';
    }
}
