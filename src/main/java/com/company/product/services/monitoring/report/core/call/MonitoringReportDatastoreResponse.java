/*
 * Returns one page of datastore report rows together with a total count, set through the
 * constructor or chainable setters.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportDatastoreResponse {
    private List<MonitoringReportDatastoreDto> items;
    /**
     * The total is stored apart from items, so it can differ from items.size(), for example when
     * items holds a single page.
     */
    private int total;

    public MonitoringReportDatastoreResponse(List<MonitoringReportDatastoreDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
