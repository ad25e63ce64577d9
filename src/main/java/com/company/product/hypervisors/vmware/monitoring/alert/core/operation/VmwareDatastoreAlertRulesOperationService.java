/*
 * Evaluates a datastore's alert rules against one snapshot of collected metrics held as strings.
 * For each rule, the raw value is looked up by the counter's enum name, converted per counter, and
 * checked with the inherited isMatched. The per-rule results are combined with AND. Passing
 * objects are logged through logAlertObjectPassedRules. Any failure reaches the caller as an
 * AlertTemplateServiceException.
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
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class VmwareDatastoreAlertRulesOperationService extends AbstractAlertRulesOperationService {

    @Override
    public AlertRulesOperationResponse process(AlertRulesOperationRequest request) throws AlertTemplateServiceException {
        try {
            List<Boolean> results = new ArrayList<>();

            Boolean isPassed = null;
            // A request of any other type throws ClassCastException here, which the catch below
            // wraps.
            VmwareAlertRulesOperationRequest vRequest = (VmwareAlertRulesOperationRequest) request;

            // With no metrics, no rule is evaluated and the object is reported as not passing.
            if (vRequest.getDataMapping() == null || vRequest.getDataMapping().isEmpty()) {
                return new VmwareAlertRulesOperationResponse()
                        .setIsPassed(false);
            }

            for (AlertRule rule : vRequest.getRules()) {
                // A counter missing from the mapping gives null, and Double.parseDouble(null) then
                // throws NullPointerException, failing the whole request.
                String sValue = vRequest.getDataMapping().get(rule.getCounterType().name());
                Double dValue = null;
                // The state counter holds a non-numeric string, so it is the only one left
                // unparsed.
                if(!VmwareMntConstants.METRIC.DS_STATE.equals(rule.getCounterType())) {
                     dValue =  Double.parseDouble(sValue);
                }

                switch (rule.getCounterType()) {
                    case DS_FREE_SPACE: {
                        results.add(processDatastoreFreeSpaceValue(rule, vRequest.getDataMapping(), dValue));
                        break;
                    }

                    case DS_PROVISIONED_RATE: {
                        results.add(processDatastoreProvisionedRateValue(rule, vRequest.getDataMapping(), dValue));
                        break;
                    }
                    case DS_STATE: {
                        results.add(processDatastoreStateValue(rule, sValue));
                        break;
                    }
                    default: {
                        // Any other counter fails the whole evaluation instead of being skipped.
                        throw new FeatureNotSupportedException("Feature not supported");
                    }
                }
            }
            // The first result seeds the value and later ones are ANDed in, so [true, false, true]
            // gives false. With no rules, isPassed stays null.
            for (Boolean result : results) {
                isPassed = isPassed == null ? result.booleanValue() : isPassed.booleanValue() && result.booleanValue();
            }

            if (isPassed != null && isPassed.booleanValue()) {
                logAlertObjectPassedRules(vRequest);
            }

            // The response can carry null when the template had no rules.
            return new VmwareAlertRulesOperationResponse()
                    .setIsPassed(isPassed);
        } catch (Throwable t) {
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * The mapping must also contain DS_CAPACITY for percent rules. Percent example: free 250 with
     * capacity 1000 gives round(250/1000*100*100)/100 = 25.0, kept to two decimals. Otherwise the
     * value is divided by 1024, so 2048 becomes 2.0.
     */
    private Boolean processDatastoreFreeSpaceValue(AlertRule rule, Map<String, String> dataMapping, Double dValue) {
        if (AlertRule.METRIC_UNIT.PERCENT.equals(rule.getMetricUnit())) {
            String sCapacity = dataMapping.get(VmwareMntConstants.METRIC.DS_CAPACITY.name());
            Double capacity = Double.parseDouble(sCapacity);
            dValue = Math.round(dValue / capacity * 100 * 100) / 100.0;
        } else {
            dValue = dValue / (1024);
        }

        return isMatched(rule, dValue);
    }

    private Boolean processDatastoreProvisionedRateValue(AlertRule rule, Map<String, String> dataMapping, Double dValue) {
        String sCapacity = dataMapping.get(VmwareMntConstants.METRIC.DS_CAPACITY.name());
        // capacity in GB; values are scaled to TB or GB depending on its size
        Double capacity = Double.parseDouble(sCapacity) / (1024 * 1024 * 1024);

        // The capacity and the value are scaled by the same extra step, so their ratio is
        // unaffected by the branch. Example: raw capacity 2*1024^4 becomes 2048, which is above
        // 1024, so capacity becomes 2.0 and a raw value of 1024^3 becomes 1.0. Above 1024 or not,
        // each side is rounded to two decimals before dividing.
        if (capacity > 1024) {
            capacity = Math.round(capacity * 100 / 1024) / 100.0;
            dValue = Math.round(dValue * 100 / (1024 * 1024 * 1024)) / 100.0;
        } else {
            capacity = Math.round(capacity * 100) / 100.0;
            dValue = Math.round(dValue * 100 / (1024 * 1024)) / 100.0;
        }
        // Continuing the example, 1.0/2.0 gives 50.0. A rounded capacity of 0.0 produces Infinity
        // or NaN here instead of an exception.
        dValue = Math.round(dValue / capacity * 100 * 100) / 100.0;

        return isMatched(rule, dValue);
    }

    /**
     * Only "true", ignoring case, maps to ACCESSIBLE. Null or any other text maps to INACCESSIBLE,
     * and the enum's string form is what gets matched.
     */
    private Boolean processDatastoreStateValue(AlertRule rule, String sValue) {
        AlertRule.METRIC_UNIT dsState = Boolean.parseBoolean(sValue) ? AlertRule.METRIC_UNIT.ACCESSIBLE : AlertRule.METRIC_UNIT.INACCESSIBLE;
        return isMatched(rule, dsState.toString());
    }
}
