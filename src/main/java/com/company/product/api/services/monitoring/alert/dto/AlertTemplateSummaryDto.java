package com.company.product.api.services.monitoring.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Counts of a hypervisor's alert templates (all, enabled, disabled) and of the alerts fired that are not dismissed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertTemplateSummaryDto {

    private int total;
    private int enabled;
    private int disabled;
    private int triggered;
}
