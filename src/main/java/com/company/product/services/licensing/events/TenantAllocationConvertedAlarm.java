/*
 * Defines a unique notification event, allowed at info, warning or error severity, that holds no
 * data; its constructor sets fixed localization keys for the title and the text.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The unit allocations of the tenants were converted to the unit kind of the new licence.
 */
@EventObject(
        uuid = "0D94B9427D054B56A6082AE1F315AB22",
        id = "lic.tenant.allocation.converted",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TenantAllocationConvertedAlarm extends AbstractEvent {

    // Neither key gets parameters, so the text names no tenant or unit kind.
    public TenantAllocationConvertedAlarm() {
        setL7Title("notification.lic.tenant.allocation.converted.title");
        setL7Description("notification.lic.tenant.allocation.converted.text");
    }
}
