package com.company.product.services.monitoring.alert.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of an alert rule evaluation: whether the alert fires.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertRulesOperationResponse {

    private Boolean isPassed;
}
