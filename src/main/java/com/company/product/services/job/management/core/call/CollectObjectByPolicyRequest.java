package com.company.product.services.job.management.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Which inventory items a policy selects for a job (or a site recovery action) of the given
 * hypervisor type. runOnIct is set when ICT asks, so that only the rules themselves apply and not
 * the extra conditions of the job editor.
 */
@Data
@Accessors(chain = true)
public class CollectObjectByPolicyRequest {

    private PolicyRuleGroup policyRuleGroup;

    private CommonConstants.HvType hvType;

    private Job.TYPE jobType;

    private SiteRecoveryAction.TYPE actionType;

    private boolean runOnIct;

    /** also select items that are not accessible now (but still in the inventory) */
    private boolean includeInaccessible;
}
