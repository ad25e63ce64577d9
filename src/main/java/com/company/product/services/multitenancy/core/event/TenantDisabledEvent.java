/*
 * Builds a non-transient event recording that a tenant was disabled. Unlike the alarms in this
 * package, it uses event.* keys rather than notification.* keys. It keeps the tenant's id and name
 * and reports (tenant id, tenant type id) through ParameterAware, the same pair
 * clearAlarmsForTenant passes on.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.RenderingUtils;

/**
 * A tenant was disabled.
 */
@EventObject(uuid = "586538EE5BB14A9A9B4C33313D8C1855", id = "tenant.disabled", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantDisabledEvent extends AbstractEvent implements ParameterAware {

    // The tenant resource type id, the same for every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // The tenant must be non-null; its name fills both the title and the text.
    public TenantDisabledEvent(final Tenant tenant) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title("event.mt.disabled.title", tenantName);
        setL7Description("event.mt.disabled.text", tenantName);
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public Long getLParam() {
        return tenantId;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
