/*
 * Builds a non-transient tenant event for missing tenant data. It keeps the tenant's id and name,
 * fills the localized title and text with the name, and reports (tenant id, tenant type id)
 * through ParameterAware. That pair matches the one MultitenancyService.clearAlarmsForTenant hands
 * to removeAlarmsByLRParam.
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
 * Alarm: the data folder or database of a tenant is missing.
 */
@EventObject(uuid = "8ACC376096054693940926C4D060D312", id = "notification.mt.data.not.present", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantDataNotPresentAlarm extends AbstractEvent implements ParameterAware {

    // The tenant resource type id, shared by all instances as the right parameter.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // The tenant must not be null; the constructor reads its id and name before doing anything
    // else.
    public TenantDataNotPresentAlarm(final Tenant tenant) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title("notification.mt.data.not.present.title", tenantName);
        setL7Description("notification.mt.data.not.present.text", tenantName);
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public Long getLParam() {
        // Paired with getRParam so the event can be found again by tenant.
        return tenantId;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
