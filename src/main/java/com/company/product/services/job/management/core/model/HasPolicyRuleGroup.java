package com.company.product.services.job.management.core.model;

/**
 * Owner of a policy: the rule group that selects its source objects automatically.
 */
public interface HasPolicyRuleGroup {

    /**
     * @return the rule group, or null when the owner is not policy based
     */
    PolicyRuleGroup getPolicyRuleGroup();
}
