/*
 * Returns a list of monitoring report DTOs with a total count, taken unchanged by the constructor.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportsResponse {
    private List<MonitoringReportDto> items;
    private int total;

    public MonitoringReportsResponse(List<MonitoringReportDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
