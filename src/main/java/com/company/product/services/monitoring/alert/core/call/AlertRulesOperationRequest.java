package com.company.product.services.monitoring.alert.core.call;

/**
 * The input of an alert rule evaluation; each hypervisor type's request carries its rules and
 * the collected values they are matched against.
 */
public abstract class AlertRulesOperationRequest {
}
