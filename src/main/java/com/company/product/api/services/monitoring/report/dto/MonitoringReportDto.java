package com.company.product.api.services.monitoring.report.dto;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A monitoring report definition: name, description, type, group, date range kind and dates, whether and to whom it is
 * mailed, the objects and containers it covers, the items it leaves out and its mailing schedule.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringReportDto {

    private String vid;
    private String name;
    private String description;
    private String type;
    private Long groupId;
    private String dateType;
    private DateTime fromDate;
    private DateTime toDate;
    private String emailAddress;
    private Boolean sentMail;
    private DateTime added;
    private DateTime updated;
    private MonitoringReportObjectDto[] objects;
    private MonitoringReportContainerDto[] containers;
    private String[] excludedVid;
    private MonitoringReportScheduleDto schedule;
}
