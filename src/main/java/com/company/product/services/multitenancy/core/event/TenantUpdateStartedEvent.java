/*
 * Builds a non-transient event marking the start of a tenant update. It keeps the tenant's id and
 * name, fills the event.* title and text keys with the name, and reports (tenant id, tenant type
 * id) through ParameterAware. That is the same pair MultitenancyService.clearAlarmsForTenant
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
 * The update (discovery) of a tenant has started; its progress follows the update.
 */
@EventObject(uuid = "D77222920F3D4DED9BD798B2A17CAF77", id = "tenant.update.started", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantUpdateStartedEvent extends AbstractEvent implements ParameterAware {

    // The tenant resource type id, the same for every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // The tenant must be non-null; only its id and name are kept, and the name fills both texts.
    public TenantUpdateStartedEvent(final Tenant tenant) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title("event.mt.update.started.title", tenantName);
        setL7Description("event.mt.update.started.text", tenantName);
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public Long getLParam() {
        // Left half of the (tenant id, tenant type id) pair.
        return tenantId;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
