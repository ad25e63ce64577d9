/*
 * Defines the event for a console that stopped listening. It keeps the port and a duration, both
 * final and set once in the constructor, and both fill its texts.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP console stopped listening for remote tenants.
 */
@EventObject(
        uuid = "02A0E689AB1C41C1BC7B4144675138CA",
        id = "msp.stop.listening",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MspStopListeningConnectionEvent extends AbstractEvent {

    private final Integer port;
    private final Long duration;

    // The title shows only the port. The description gets the port followed by the duration, and a
    // text's placeholders must follow that argument order.
    public MspStopListeningConnectionEvent(Integer port, Long duration) {
        this.port = port;
        this.duration = duration;
        setL7Title("event.msp.stop.listening.title", port);
        setL7Description("event.msp.stop.listening.text", port, duration);
    }

    public Integer getPort() {
        return port;
    }

    public Long getDuration() {
        return duration;
    }
}
