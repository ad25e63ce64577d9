/*
 * Builds a non-transient tenant event for a failed enable or disable. One flag picks the title and
 * text keys and is kept for isEnabled, and the text also carries a reason. ParameterAware reports
 * (tenant id, tenant type id), the pair MultitenancyService.clearAlarmsForTenant passes to
 * removeAlarmsByLRParam.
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
 * Alarm: enabling or disabling a tenant failed.
 */
@EventObject(uuid = "C0AA3657ECEA4A59BD41675902AB7823", id = "notification.mt.enable.disable.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantEnableDisableFailedAlarm extends AbstractEvent implements ParameterAware {

    // The tenant resource type id, the same for every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    /** true when the tenant was being enabled, false when disabled */
    private final boolean enabled;

    // The flag picks the enable or disable keys for both title and text; for example, false gives
    // notification.mt.disable.failed.title. The reason goes through the inherited getReason before
    // use.
    public TenantEnableDisableFailedAlarm(final Tenant tenant, final boolean enabled, final String reason) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        this.enabled = enabled;
        setL7Title(enabled ? "notification.mt.enable.failed.title" : "notification.mt.disable.failed.title", tenantName);
        setL7Description(enabled ? "notification.mt.enable.failed.text" : "notification.mt.disable.failed.text", tenantName,
                getReason(reason));
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    // Reflects only the constructor argument; nothing here reads the tenant's current state.
    public boolean isEnabled() {
        return enabled;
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
