/*
 * Defines the event raised when this installation was disconnected from its console. The title
 * shows the host, and the description shows the host and the reason.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * This installation was disconnected from its MSP console.
 */
@EventObject(
        uuid = "CB84B61D448B483E8F831F74C309E040",
        id = "msp.standalone.disconnected",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MSPDisconnectedEvent extends AbstractEvent {

    // Neither argument is stored as a field; both live only in the texts, with the host first and
    // the reason second.
    public MSPDisconnectedEvent(String host, String reason) {
        setL7Title("event.msp.standalone.disconnected.title", host);
        setL7Description("event.msp.standalone.disconnected.text", host, reason);
    }
}
