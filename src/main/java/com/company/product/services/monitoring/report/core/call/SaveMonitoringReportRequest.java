/*
 * Gathers everything needed to save a monitoring report as an AsyncSupportedRequest. This covers
 * the report's identity and type, the objects and containers it covers with vids left out, mail
 * delivery settings, a schedule, a group, and a date type with an explicit from and to range.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class SaveMonitoringReportRequest extends AsyncSupportedRequest {
    private String vid;
    private String name;
    private String description;
    private CommonConstants.HvType hvType;
    private MonitoringReport.REPORT_TYPE type;
    /**
     * The objects, containers and excludedVid arrays are held by reference, and any of them may be
     * null.
     */
    private MonitoringReportObjectDto[] objects;
    private MonitoringReportContainerDto[] containers;
    private String[] excludedVid;
    private String emailAddress;
    /**
     * Boxed, so a request can leave mail sending unset (null) instead of false.
     */
    private Boolean isSentMail;
    private MonitoringReportScheduleDto schedule;
    private Long groupId;
    /**
     * Stored next to fromDate and toDate. Nothing here checks that the explicit range matches the
     * chosen date type.
     */
    private MonitoringReport.REPORT_DATE_TYPE dateType;
    private DateTime fromDate;
    private DateTime toDate;
}
