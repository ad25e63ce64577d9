/*
 * Carries the filter, total-count flag, search mode and hypervisor type for an alert history
 * query; Lombok generates chaining setters and names the flag's setter setSearchByFilter.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertHistoriesRequest {
    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean isSearchByFilter;
    private CommonConstants.HvType hvType;
}
