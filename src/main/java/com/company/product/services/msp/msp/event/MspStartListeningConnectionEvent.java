/*
 * Defines the event for a console that starts listening. It carries the port both as a field and
 * as an argument of its title and description texts.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP console listens for remote tenants.
 */
@EventObject(
        uuid = "8E3B42A1501F4CF393605DFC0D8E4139",
        id = "msp.start.listening",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MspStartListeningConnectionEvent extends AbstractEvent {

    // Kept so the port can be read back through getPort after the texts are built; it is set once
    // in the constructor and never changed.
    private final Integer port;

    public MspStartListeningConnectionEvent(Integer port) {
        this.port = port;
        setL7Title("event.msp.start.listening.title", port);
        setL7Description("event.msp.start.listening.text", port);
    }

    public Integer getPort() {
        return port;
    }
}
