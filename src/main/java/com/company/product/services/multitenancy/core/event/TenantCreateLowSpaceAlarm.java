/*
 * Builds a non-transient tenant event for a shortage of disk space. It keeps the tenant's id and
 * name and puts the name, plus the required space run through RenderingUtils.prettyBytes, into the
 * localized title and text. Like the other tenant events here, it reports (tenant id, tenant type
 * id) through ParameterAware, the pair that clearAlarmsForTenant passes on to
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
 * Alarm: there is not enough disk space to create or update a tenant.
 */
@EventObject(uuid = "85E26403172C4B46A5BE9EE3704C335D", id = "notification.mt.low.space", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantCreateLowSpaceAlarm extends AbstractEvent implements ParameterAware {

    // Shared by every instance: the tenant resource type id that pairs with the tenant id.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // The tenant must be non-null; requiredSpace only feeds the description text and is not
    // stored.
    public TenantCreateLowSpaceAlarm(final Tenant tenant, final long requiredSpace) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title("notification.mt.low.space.title", tenantName);
        setL7Description("notification.mt.low.space.text", tenantName, RenderingUtils.prettyBytes(requiredSpace));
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
