/*
 * Builds the failure alarm for a list of brNames against a tenant, choosing one of two key sets by
 * isAssign. The tenant id and a tenant type value are exposed through the ParameterAware getters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

@EventObject(uuid = "388388eac58d11ea87d00242ac130003", id = "notification.br.assigned.to.tenant.failed" , isTransient = false, isCritical = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,PlatformEventConstants.SEVERITY.WARNING,PlatformEventConstants.SEVERITY.ERROR})
public class TenantRepoAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // Static, so it is computed once when the class loads and shared by every instance; each alarm
    // reports the same tenant type value.
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    public TenantRepoAssignedFailedAlarm(Tenant tenant, final boolean isAssign, List<String> brNames) {
        this.lParam = tenant.getId();
        // For example ["a", "b"] joins to "a,b"; an empty list gives an empty string, and a null
        // list throws NullPointerException.
        final String factors = String.join(",", brNames);
        // isAssign true selects the keys ending in 1 for title, description and reason alike;
        // false selects the keys ending in 2.
        setL7Title(isAssign ? "notification.br.assigned.to.tenant.failed.title1" : "notification.br.assigned.to.tenant.failed.title2",
                factors, tenant.getName());
        setL7Description(isAssign ? "notification.br.assigned.to.tenant.failed.text1" : "notification.br.assigned.to.tenant.failed.text2",
                factors, i18nKey(isAssign ? "notification.br.assigned.to.tenant.failed.reason1" : "notification.br.assigned.to.tenant.failed.reason2"));
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
