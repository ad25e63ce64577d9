/*
 * Names an alert template by vid and hypervisor type together with the wanted enable state; enable
 * is boxed and may be null.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplateStateRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    private Boolean enable;
}
