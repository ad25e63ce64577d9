package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;

/**
 * Whether the rules of a VMware alert template fire for one object.
 */
public class VmwareAlertRulesOperationResponse extends AlertRulesOperationResponse {
}
