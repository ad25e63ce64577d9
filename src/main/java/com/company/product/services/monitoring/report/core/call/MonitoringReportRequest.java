/*
 * Requests monitoring report data for a report vid and hypervisor type, driven by a DataFilter.
 */
package com.company.product.services.monitoring.report.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringReportRequest {
    private DataFilter filter;
    /**
     * Lets the caller ask for the total count, which may be a separate cost from loading the rows.
     */
    private boolean loadTotalCount;
    private boolean isSearchByFilter;
    private CommonConstants.HvType hvType;
    private String reportVid;
}
