package com.company.product.services.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.core.annotations.N;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Evaluates the rules of an alert template for one item (one bean per item type) and matches a
 * value against a rule's condition.
 */
public abstract class AbstractAlertRulesOperationService {

    @Autowired
    @Qualifier("AlerterMonitoring")
    protected Alerter alerter;

    public abstract AlertRulesOperationResponse process(AlertRulesOperationRequest request) throws AlertTemplateServiceException;

    /**
     * Logs that the item of the request matched every rule, so its alert fires.
     */
    protected void logAlertObjectPassedRules(AlertRulesOperationRequest request) {
        alerter.l7info("monitoring.alert.rules.passed", String.valueOf(request));
    }

    /**
     * Matches a number: ABOVE / LESS_THAN compare with the rule's value, IS / IS_NOT test equality.
     * A missing value or condition never matches.
     */
    protected Boolean isMatched(AlertRule rule, @N Double value) {
        if (value == null || rule.getCondition() == null || rule.getConditionVal() == null) {
            return false;
        }
        double limit = rule.getConditionVal();
        return switch (rule.getCondition()) {
            case ABOVE -> value > limit;
            case LESS_THAN -> value < limit;
            case IS -> Double.compare(value, limit) == 0;
            case IS_NOT -> Double.compare(value, limit) != 0;
        };
    }

    /**
     * Matches a state: IS / IS_NOT compare with the rule's unit (CONNECTED, ACCESSIBLE, ...) by
     * name, ignoring case. A missing value or condition never matches.
     */
    protected Boolean isMatched(AlertRule rule, @N String value) {
        if (value == null || rule.getCondition() == null || rule.getMetricUnit() == null) {
            return false;
        }
        boolean same = rule.getMetricUnit().name().equalsIgnoreCase(value.trim());
        return switch (rule.getCondition()) {
            case IS -> same;
            case IS_NOT -> !same;
            default -> false;
        };
    }
}
