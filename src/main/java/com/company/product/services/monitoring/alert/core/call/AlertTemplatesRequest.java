/*
 * Carries the filter, total-count flag, search mode and hypervisor type for listing alert
 * templates, with Lombok chaining accessors; the flag's setter is setSearchByFilter.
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
public class AlertTemplatesRequest {
    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean isSearchByFilter;
    private CommonConstants.HvType hvType;
}
