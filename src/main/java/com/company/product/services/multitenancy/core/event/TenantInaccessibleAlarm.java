/*
 * Builds a non-transient tenant event for a tenant that cannot be reached. It keeps the tenant's
 * id and name and puts the name and a reason into the localized title and text. ParameterAware
 * reports (tenant id, tenant type id), the pair that MultitenancyService.clearAlarmsForTenant
 * passes to removeAlarmsByLRParam.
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
 * Alarm: a tenant cannot be reached (its database or data cannot be opened).
 */
@EventObject(uuid = "9E7D73409F384D17B1C163F41AE33FFC", id = "notification.mt.inaccessible", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantInaccessibleAlarm extends AbstractEvent implements ParameterAware {

    // The tenant resource type id, shared by all instances.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // The tenant must not be null; the reason is not stored and reaches the text only through the
    // inherited getReason.
    public TenantInaccessibleAlarm(final Tenant tenant, final String reason) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title("notification.mt.inaccessible.title", tenantName);
        setL7Description("notification.mt.inaccessible.text", tenantName, getReason(reason));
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
