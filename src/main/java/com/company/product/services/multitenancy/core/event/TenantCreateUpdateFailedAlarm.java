/*
 * Builds a non-transient tenant event for a failed create or update. A flag picks the create or
 * update keys, and the text shows a given name and a reason. ParameterAware exposes (tenant id,
 * tenant type id), the pair MultitenancyService.clearAlarmsForTenant passes to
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
 * Alarm: creating or updating a tenant failed.
 */
@EventObject(uuid = "A2DA15E7E301413DBB50CAD5EA4E86D9", id = "notification.mt.create.update.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantCreateUpdateFailedAlarm extends AbstractEvent implements ParameterAware {

    // The tenant resource type id, the same for every instance.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // isCreate picks the key pair for both title and text; for example, false gives
    // notification.mt.update.failed.title. The texts show the name argument, while tenantName
    // holds tenant.getName(), so the two can differ. The reason first goes through the inherited
    // getReason.
    public TenantCreateUpdateFailedAlarm(final Tenant tenant, final String name, final String reason, final boolean isCreate) {
        this.tenantId = tenant.getId();
        this.tenantName = tenant.getName();
        setL7Title(isCreate ? "notification.mt.create.failed.title" : "notification.mt.update.failed.title", RenderingUtils.prettyEmpty(name));
        setL7Description(isCreate ? "notification.mt.create.failed.text" : "notification.mt.update.failed.text",
                RenderingUtils.prettyEmpty(name), getReason(reason));
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public Long getLParam() {
        // Returns the stored tenant id, not anything derived from the name argument.
        return tenantId;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
