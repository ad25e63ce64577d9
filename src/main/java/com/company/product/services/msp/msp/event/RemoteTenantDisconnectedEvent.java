/*
 * Defines the event for a remote tenant that disconnected from the console. It stores the tenant's
 * id and name, shows the name in its title and description, and exposes the id and the tenant
 * resource type as its two parameters.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.constants.ResourceConstants;

/**
 * A remote tenant disconnected from the MSP console.
 */
@EventObject(
        uuid = "FFEBD5ED30A7409DB46B4B1E6730D450",
        id = "msp.remote.tenant.disconnected",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class RemoteTenantDisconnectedEvent extends AbstractEvent implements ParameterAware {

    // Read once when the class loads, so every instance returns the same right parameter: the type
    // id of the tenant resource.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    public RemoteTenantDisconnectedEvent(Long tenantId, String tenantName) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        setL7Title("event.msp.remote.tenant.disconnected.title", tenantName);
        setL7Description("event.msp.remote.tenant.disconnected.text", tenantName);
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    // The left parameter is the tenant id given to the constructor; it may be null, since it is a
    // boxed Long.
    @Override
    public Long getLParam() {
        return tenantId;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
