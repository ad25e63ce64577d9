/*
 * Detects and logs requests where the authenticated user's tenant differs from the tenant selected
 * for the request. isCrossTenantAccess compares the two identifiers, and auditDenial writes a
 * warning with the request URI, the user id and both tenant identifiers.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import org.apache.commons.lang3.StringUtils;

public final class CrossTenantAccessGuard {

    private CrossTenantAccessGuard() {
    }

    public static boolean isCrossTenantAccess() {
        final String sessionTenantId = AuthenticationInfoService.getCurrentTenantUuidOfUser();
        final String contextTenantId = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        // A request is cross-tenant only if both identifiers are non-blank, neither is the master
        // tenant, and they differ. For example, session "a" with context "b" gives true, while
        // session "a" with a blank context gives false.
        return StringUtils.isNotBlank(sessionTenantId)
                && StringUtils.isNotBlank(contextTenantId)
                && !MultitenancyInfoService.isMasterTenant(sessionTenantId)
                && !MultitenancyInfoService.isMasterTenant(contextTenantId)
                && !sessionTenantId.equals(contextTenantId);
    }

    public static void auditDenial(final Alerter alerter, final String requestUri) {
        alerter.l7warn("servlet.filter.mt.cross.tenant.denied",
                requestUri,
                AuthenticationInfoService.getCurrentUserId(),
                AuthenticationInfoService.getCurrentTenantUuidOfUser(),
                MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
    }
}
