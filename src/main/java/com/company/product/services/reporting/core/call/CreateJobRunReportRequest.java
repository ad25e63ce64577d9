/*
 * Mutable parameter object holding a target, client zone, output type, job execution id, date
 * range and a title flag. Lombok generates getters, chained setters, toString, and no-args and
 * all-args constructors whose parameters follow field order.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.reporting.core.ReportingConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class CreateJobRunReportRequest {
    private Identifiable target;

    private DateTimeZone clientZone;

    private ReportingConstants.OUTPUT_TYPE outputType;

    private Long jobExecutionId;

    private DateTime startDate;

    private DateTime finishDate;

    /**
     * As a primitive boolean, this flag is false when the object is made with the no-args
     * constructor, unlike the other fields, which start as null.
     */
    private boolean disableHtmlInTitle;
}
