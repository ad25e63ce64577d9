/*
 * Builds a non-transient tenant event from a Tenant. It keeps the tenant's id and name, fills the
 * localized title and one of two text keys with the name, and reports the pair (tenant id, tenant
 * type id) through ParameterAware. That same pair is what MultitenancyService.clearAlarmsForTenant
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
 * Alarm: a tenant was given fewer licence units than its inventory needs.
 */
@EventObject(uuid = "80D44B9B91464DB9A66D27BE924A82AE", id = "notification.mt.low.license.units", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantAllocateLowLicenseUnitsAlarm extends AbstractEvent implements ParameterAware {

    // The same for every instance: the tenant resource type id, which pairs with the tenant id
    // from getLParam.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // The tenant must not be null, since its getters are called at once. isNew picks the create
    // text over the update text; for example, true gives
    // notification.mt.low.license.units.text.create.
    public TenantAllocateLowLicenseUnitsAlarm(final Tenant tenant, final boolean isNew) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title("notification.mt.low.license.units.title", tenantName);
        setL7Description(isNew ? "notification.mt.low.license.units.text.create" : "notification.mt.low.license.units.text.update", tenantName);
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public Long getLParam() {
        // The left half of the (tenant id, tenant type id) pair used to find this event's tenant.
        return tenantId;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
