/*
 * Request body for updateAlertTemplateState: the template's vid, its hypervisor type and the state
 * to set.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Enables or disables an alert template.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertTemplateStateRequestDto {

    private String vid;
    private ApiConstants.HvType hvType;
    private ApiConstants.MONITORING_ALERT_STATE state;
}
