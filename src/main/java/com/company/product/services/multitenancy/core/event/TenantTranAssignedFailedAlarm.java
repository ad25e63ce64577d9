/*
 * Builds the failure alarm for a list of trNames against a tenant from one fixed set of keys. The
 * tenant id and a tenant type value are exposed through the ParameterAware getters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

@EventObject(uuid = "388388eac58d11ea87d00242ac130005", id = "notification.tr.assigned.to.tenant.failed" , isTransient = false, isCritical = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,PlatformEventConstants.SEVERITY.WARNING,PlatformEventConstants.SEVERITY.ERROR})
public class TenantTranAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    // Static and set once at class load, so every instance returns the same tenant type value from
    // getRParam.
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    public TenantTranAssignedFailedAlarm(Tenant tenant, List<String> trNames) {
        // A null tenant fails here with a NullPointerException before any key is set.
        this.lParam = tenant.getId();
        final String factors = String.join(",", trNames);
        // The joined names are the first argument of both title and description, and the tenant
        // name is the second title argument only.
        setL7Title("notification.tr.assigned.to.tenant.failed.title", factors, tenant.getName());
        setL7Description("notification.tr.assigned.to.tenant.failed.text", factors,
                Lang.toKey("notification.tr.assigned.to.tenant.failed.reason"));
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
