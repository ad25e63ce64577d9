/*
 * Holds the inputs for building a monitoring report: the report's vid, the client time zone, the
 * output format and the hypervisor type, plus three date filter slots. Lombok generates getters
 * and setters, and because of chain=true each setter returns this so calls can be chained.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.reporting.core.ReportingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Getter
@Setter
@Accessors(chain = true)
public class CreateMonitoringReportRequest {
    private String reportVid;
    private DateTimeZone clientZone;
    private ReportingConstants.OUTPUT_TYPE outputType;
    private CommonConstants.HvType hvType;
    /**
     * Each numbered slot pairs a date filter with its own from and to dates. Nothing here requires
     * a slot to be filled or checks that from comes before to.
     */
    private VmwareMntConstants.MONITORING_DATE_FILTER filter1;
    private DateTime fromDate1;
    private DateTime toDate1;
    private VmwareMntConstants.MONITORING_DATE_FILTER filter2;
    private DateTime fromDate2;
    private DateTime toDate2;
    private VmwareMntConstants.MONITORING_DATE_FILTER filter3;
    private DateTime fromDate3;
    private DateTime toDate3;
}
