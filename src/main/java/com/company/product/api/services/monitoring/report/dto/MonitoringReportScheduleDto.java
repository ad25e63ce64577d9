package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * When a monitoring report is mailed: enabled, type (PERIODICALLY, DAILY, MONTHLY), start and end time of day, time zone, days (bit mask) and interval.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringReportScheduleDto {

    private Boolean enabled;
    private String type;
    private String startTime;
    private String endTime;
    private String timezone;
    private Integer timezoneOffsetMs;
    private Integer on;
    private Integer every;
}
