/*
 * Both listAlertTemplates and listAlertHistories take this request type; the filter shapes the
 * page, and the flags and hvType narrow the query.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for a page of a hypervisor's alert templates.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertTemplatesRequestDto {

    private DataFilter filter;
    private boolean loadTotalCount;
    private boolean searchByFilter;
    private ApiConstants.HvType hvType;
}
