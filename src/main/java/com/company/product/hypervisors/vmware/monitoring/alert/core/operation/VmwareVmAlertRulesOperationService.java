/*
 * Evaluates a virtual machine's alert rules against one snapshot of collected metrics held as
 * strings, keyed by counter enum name. Numeric values are parsed first, and datastore rate lists
 * are averaged. Each counter is then rescaled where needed, and state text is normalised, before
 * the inherited isMatched runs. The results are combined with AND, a pass is logged, and every
 * failure is wrapped in AlertTemplateServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationResponse;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.operation.AbstractAlertRulesOperationService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VmwareVmAlertRulesOperationService extends AbstractAlertRulesOperationService {

    @Override
    public AlertRulesOperationResponse process(AlertRulesOperationRequest request) throws AlertTemplateServiceException {
        try {
            List<Boolean> results = new ArrayList<>();

            Boolean isPassed = null;
            VmwareAlertRulesOperationRequest vRequest = (VmwareAlertRulesOperationRequest) request;

            // Without metrics, the machine is reported as not passing.
            if(vRequest.getDataMapping() == null || vRequest.getDataMapping().isEmpty()) {
                return new VmwareAlertRulesOperationResponse()
                        .setIsPassed(false);
            }

            for (AlertRule rule : vRequest.getRules()) {
                String sValue = vRequest.getDataMapping().get(rule.getCounterType().name());
                Double dValue = null;
                // VM state is text, so it skips numeric parsing.
                if(!VmwareMntConstants.METRIC.VM_STATE.equals(rule.getCounterType())) {
                    // Datastore rates come as a comma-separated list and are averaged. Example:
                    // "4,6" gives 5.0, and an absent value gives 0.
                    if (VmwareMntConstants.METRIC.VM_DATASTORE_READ_RATE.equals(rule.getCounterType()) || VmwareMntConstants.METRIC.VM_DATASTORE_WRITE_RATE.equals(rule.getCounterType())) {
                        // obtain average rate of datastores
                        dValue = 0.0;
                        String[] sValues = (sValue != null ? sValue.split(",") : new String[0]);
                        for (String sVal : sValues) {
                            dValue += Double.parseDouble(sVal);
                        }
                        dValue = (sValues.length > 0 ? dValue / sValues.length : 0);
                    } else {
                        // A counter missing from the mapping throws NullPointerException here and
                        // fails the request.
                        dValue = Double.parseDouble(sValue);
                    }
                }

                switch (rule.getCounterType()) {
                    case VM_AVERAGE_CPU_USAGE:
                    case VM_AVERAGE_MEMORY_USAGE: {
                        // The parsed value is divided by 100, so 7250 becomes 72.5.
                        dValue = dValue / 100;
                        results.add(isMatched(rule, dValue));
                        break;
                    }
                    case VM_AVERAGE_CPU_READY: {
                        if (AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())) {
                            // Percent example: 2000 gives 2000/20000*100 = 10.0.
                            dValue = (dValue / 20000 * 100);
                        }
                        results.add(isMatched(rule, dValue));
                        break;
                    }
                    case VM_LATEST_SNAPSHOT_SIZE: {
                        // Divided by 1024 before matching, so 3072 becomes 3.0.
                        dValue = dValue / 1024;
                        results.add(isMatched(rule, dValue));
                        break;
                    }
                    case VM_AVERAGE_MEMORY_BALLOON:
                    case VM_NETWORK_TRANSMIT_RATE:
                    case VM_GUEST_DISK_FREE_SPACE:
                    case VM_DATASTORE_READ_RATE:
                    case VM_DATASTORE_WRITE_RATE:
                    case VM_AVERAGE_MEMORY_SWAPPED:
                    case VM_LATEST_SNAPSHOT_AGE:
                    // These counters are matched with the parsed value as is.
                    case VM_NUMBER_OF_SNAPSHOT: {
                        results.add(isMatched(rule, dValue));
                        break;
                    }
                    case VM_STATE: {
                        // The INACCESSIBLE text is replaced with NOT_RESPONDING before matching,
                        // and every other state passes through. A missing VM_STATE entry throws
                        // NullPointerException.
                        results.add(isMatched(rule, sValue.equals(AlertRule.METRIC_UNIT.INACCESSIBLE.toString()) ?
                                AlertRule.METRIC_UNIT.NOT_RESPONDING.toString() : sValue));
                        break;
                    }
                    default: {
                        // Any counter not listed above aborts the evaluation.
                        throw new FeatureNotSupportedException("Feature not supported");
                    }
                }
            }

            // Rule results are ANDed, so one failing rule makes the machine fail. With no rules
            // the result stays null.
            for (Boolean result : results) {
                isPassed = isPassed == null ? result.booleanValue() : isPassed.booleanValue() && result.booleanValue();
            }

            if (isPassed != null && isPassed) {
                logAlertObjectPassedRules(vRequest);
            }

            return new VmwareAlertRulesOperationResponse()
                    .setIsPassed(isPassed);
        } catch (Throwable t) {
            throw new AlertTemplateServiceException(t);
        }
    }
}
