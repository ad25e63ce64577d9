/*
 * Defines the event raised when the MSP console disabled this installation's tenant; the console's
 * host fills both the title and the description.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP console disabled this installation's tenant.
 */
@EventObject(
        uuid = "A5346FDDE9894230B25CF35F87B7273E",
        id = "msp.standalone.disabled",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MSPDisabledEvent extends AbstractEvent {

    // The host is the only variable part. No other state is kept, so the event has no getters.
    public MSPDisabledEvent(String host) {
        setL7Title("event.msp.standalone.disabled.title", host);
        setL7Description("event.msp.standalone.disabled.text", host);
    }
}
