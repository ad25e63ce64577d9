/*
 * Builds a non-transient event recording that a tenant was updated and how long it took. It keeps
 * the tenant's id and name and puts the name and the formatted duration into the event.* title and
 * text. ParameterAware reports (tenant id, tenant type id), the pair clearAlarmsForTenant passes
 * on.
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
 * A tenant was created or updated.
 */
@EventObject(uuid = "F969DC1AA10E4317872106ADC15D02C7", id = "tenant.updated", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantUpdatedEvent extends AbstractEvent implements ParameterAware {

    // The tenant resource type id, shared by every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    public TenantUpdatedEvent(final Tenant tenant, final int secondsSpent) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title("event.mt.updated.title", tenantName);
        // The 1000L literal makes the product a long, so the seconds cannot overflow int; 90
        // seconds becomes 90000 milliseconds before RenderingUtils.prettyMilliseconds formats it.
        setL7Description("event.mt.updated.text", tenantName, RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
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
