/*
 * Defines the event for a remote tenant whose product version the console cannot work with. The
 * tenant's name goes into both texts, while its id and the tenant resource type serve as the left
 * and right parameters.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.constants.ResourceConstants;

/**
 * A remote tenant runs a product version the MSP console cannot work with.
 */
@EventObject(
        uuid = "8D50DA8DBD244EF6AA2CC2CF7BCFBB96",
        id = "msp.remote.tenant.incompatible.version",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class RemoteTenantIncompatibleVersionEvent extends AbstractEvent implements ParameterAware {

    // Shared by all instances and computed once when the class loads, so getRParam always returns
    // the tenant type id, whichever tenant the event names.
    private static final Long R_PARAM = ResourceConstants.TYPE.TENANT.getTypeUuid();

    private final Long tenantId;
    private final String tenantName;

    public RemoteTenantIncompatibleVersionEvent(Long tenantId, String tenantName) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        setL7Title("event.msp.remote.tenant.incompatible.version.title", tenantName);
        setL7Description("event.msp.remote.tenant.incompatible.version.text", tenantName);
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    // Returns the id stored by the constructor unchanged, so the event can be matched to the
    // tenant it describes.
    @Override
    public Long getLParam() {
        return tenantId;
    }

    @Override
    public Long getRParam() {
        return R_PARAM;
    }
}
