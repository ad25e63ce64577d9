/*
 * Defines the event for a remote tenant that was connected before but could not reconnect. It
 * keeps the id and name, puts the name in the title and description, and reports the id with the
 * tenant resource type as its parameters.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.constants.ResourceConstants;

/**
 * A remote tenant that was connected before could not reconnect.
 */
@EventObject(
        uuid = "8A474FBDD0F3416A9DC34CCA3A167609",
        id = "msp.remote.tenant.reconnection.fail",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class RemoteTenantReconnectionFail extends AbstractEvent implements ParameterAware {

    // A static constant: every instance returns this same tenant type id from getRParam; it is not
    // looked up per event.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    // Both values are final and set only here. A null name is passed on to the texts as it is,
    // without any check.
    public RemoteTenantReconnectionFail(Long tenantId, String tenantName) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        setL7Title("event.msp.remote.tenant.reconnection.fail.title", tenantName);
        setL7Description("event.msp.remote.tenant.reconnection.fail.text", tenantName);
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
