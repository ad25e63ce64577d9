package com.company.product.services.job.management.core;

import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Evaluates job policies: which inventory items a policy (rule group) selects. The work is done
 * by the policy filter integration of the request's hypervisor type.
 */
@Service
public class PolicyService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Vids of the items the policy selects; empty when the hypervisor type has no policy support
     * or the policy has no rules.
     */
    @Transactional(readOnly = true)
    public String[] collectObjectByPolicy(CollectObjectByPolicyRequest request) throws JobServiceException {
        try {
            if (request.getPolicyRuleGroup() == null || request.getPolicyRuleGroup().getPolicyRules() == null
                    || request.getPolicyRuleGroup().getPolicyRules().isEmpty()) {
                return new String[0];
            }
            IntegrationHolder<AbstractPolicyFilterIntegration> integrations =
                    integrationLocatorService.getIntegrations(AbstractPolicyFilterIntegration.class);
            // only an integration named after the hypervisor type may answer (never another type's)
            if (!integrations.getIntegrationKeys().contains(request.getHvType())) {
                return new String[0];
            }
            AbstractPolicyFilterIntegration integration = integrations.get(request.getHvType());
            if (integration == null) {
                return new String[0];
            }
            List<String> vids = integration.collect(request.getPolicyRuleGroup(), request.getJobType(),
                    request.getActionType(), request.isRunOnIct(), request.isIncludeInaccessible());
            return vids.toArray(new String[0]);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }
}
