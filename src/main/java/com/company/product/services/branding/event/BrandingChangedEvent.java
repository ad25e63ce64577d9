package com.company.product.services.branding.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The branding was saved or reset. Listeners (e.g. the MSP connection) pass the new values on.
 */
@EventObject(uuid = "B7AA6DB75D464E0B868D831A5F75A95C", id = "branding.changed", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO})
public class BrandingChangedEvent extends AbstractEvent {

    public BrandingChangedEvent() {
        super();
        setL7Title("services.branding.event.changed.title");
        setL7Description("services.branding.event.changed.text");
    }
}
