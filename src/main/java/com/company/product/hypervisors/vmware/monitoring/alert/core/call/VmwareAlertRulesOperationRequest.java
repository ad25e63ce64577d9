package com.company.product.hypervisors.vmware.monitoring.alert.core.call;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The rules of a VMware alert template and the values collected for one object, keyed by metric
 * name (VmwareMntConstants.METRIC).
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareAlertRulesOperationRequest extends AlertRulesOperationRequest {
    private List<AlertRule> rules = new ArrayList<>();
    private Map<String, String> dataMapping = new HashMap<>();
}
