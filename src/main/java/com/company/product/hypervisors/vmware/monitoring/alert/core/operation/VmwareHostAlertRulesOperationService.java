/*
 * Evaluates a host's alert rules against one snapshot of collected metrics held as strings, keyed
 * by counter enum name. Numeric counters are parsed first. Per-datastore counters arrive as
 * comma-separated lists and are reduced to a maximum or an average. Each counter is then rescaled
 * where needed and checked with the inherited isMatched. The results are ANDed, a pass is logged,
 * and any failure is wrapped in AlertTemplateServiceException.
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
public class VmwareHostAlertRulesOperationService extends AbstractAlertRulesOperationService {

    @Override
    public AlertRulesOperationResponse process(AlertRulesOperationRequest request) throws AlertTemplateServiceException {
        try {
            List<Boolean> results = new ArrayList<>();

            Boolean isPassed = null;
            VmwareAlertRulesOperationRequest vRequest = (VmwareAlertRulesOperationRequest) request;

            // Without metrics, the host is reported as not passing and no rule is checked.
            if(vRequest.getDataMapping() == null || vRequest.getDataMapping().isEmpty()) {
                return new VmwareAlertRulesOperationResponse()
                        .setIsPassed(false);
            }

            for (AlertRule rule : vRequest.getRules()) {
                String sValue = vRequest.getDataMapping().get(rule.getCounterType().name());
                Double dValue = null;
                // Host state stays a string and is matched as is below.
                if (!VmwareMntConstants.METRIC.HOST_STATE.equals(rule.getCounterType())) {
                    // The list is reduced to its maximum, starting from 0.0. Example: "3,12,7"
                    // gives 12.0. An absent value or one where all entries are negative gives 0.0;
                    // a blank entry throws NumberFormatException.
                    if (VmwareMntConstants.METRIC.HOST_DATASTORE_MAXIMUM_READ_LATENCY.equals(rule.getCounterType())
                            || VmwareMntConstants.METRIC.HOST_DATASTORE_MAXIMUM_WRITE_LATENCY.equals(rule.getCounterType())) {
                        // obtain datastore instance with highest latency value
                        dValue = 0.0;
                        String[] sValues = (sValue != null ? sValue.split(",") : new String[0]);
                        for (String sVal : sValues) {
                            Double tempValue =  Double.parseDouble(sVal);
                            if(dValue < tempValue) {
                                dValue = tempValue;
                            }
                        }
                    } else if (VmwareMntConstants.METRIC.HOST_DATASTORE_READ_RATE.equals(rule.getCounterType())
                            || VmwareMntConstants.METRIC.HOST_DATASTORE_WRITE_RATE.equals(rule.getCounterType())) {
                        // obtain average rate of datastores
                        dValue = 0.0;
                        String[] sValues = (sValue != null ? sValue.split(",") : new String[0]);
                        for (String sVal : sValues) {
                            dValue += Double.parseDouble(sVal);
                        }
                        dValue = (sValues.length > 0 ? dValue / sValues.length : 0);
                    } else {
                        // This covers HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY too, which is parsed
                        // as a single number. A missing key throws NullPointerException.
                        dValue = Double.parseDouble(sValue);
                    }
                }

                switch (rule.getCounterType()) {
                    // The parsed value is divided by 100 before matching, so 4550 becomes 45.5.
                    case HOST_AVERAGE_CPU_USAGE:
                    case HOST_AVERAGE_MEMORY_USAGE: {
                        dValue = dValue / 100;
                        results.add(isMatched(rule, dValue));
                        break;
                    }
                    case HOST_AVERAGE_MEMORY_BALLOON:
                    case HOST_AVERAGE_MEMORY_SWAP_USED:
                    case HOST_NETWORK_TRANSMIT_RATE:
                    case HOST_DATASTORE_MAXIMUM_READ_LATENCY:
                    case HOST_DATASTORE_MAXIMUM_WRITE_LATENCY:
                    case HOST_DATASTORE_AVERAGE_HIGHEST_LATENCY:
                    case HOST_DATASTORE_READ_RATE:
                    case HOST_DATASTORE_WRITE_RATE: {
                        results.add(isMatched(rule, dValue));
                        break;
                    }
                    // For percent rules the value becomes value/20000*100, so 1000 gives 5.0.
                    // Other units are matched unchanged.
                    case HOST_AVERAGE_CPU_READY: {
                        if (AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())) {
                            dValue = (dValue / 20000 * 100);
                        }

                        results.add(isMatched(rule, dValue));
                        break;
                    }
                    case HOST_STATE: {
                        results.add(isMatched(rule, sValue));
                        break;
                    }
                    // A counter not listed here fails the whole evaluation.
                    default: {
                        throw new FeatureNotSupportedException("Feature not supported");
                    }
                }
            }

            // The results are ANDed in rule order. No rules leaves null, which is returned as is
            // and skips the log.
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
