/*
 * Defines an alarm for a console that could not listen on its port; the port number fills both the
 * title and the description.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP console could not listen for remote tenants on its port.
 */
@EventObject(
        uuid = "1F7999C320CA4F6EB7FBD8287D21C6ED",
        id = "msp.not.start.listening",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MspNotStartListeningAlarm extends AbstractEvent {

    // The port is a boxed Integer and is not checked here, so a null port is passed on to both
    // texts as it is.
    public MspNotStartListeningAlarm(Integer port) {
        setL7Title("notification.msp.not.start.listening.title", port);
        setL7Description("notification.msp.not.start.listening.text", port);
    }
}
