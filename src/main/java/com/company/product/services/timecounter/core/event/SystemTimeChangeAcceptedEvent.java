/*
 * Informational event raised once the changed system time has been accepted. It carries no data of
 * its own, only the localization keys for its title and text, and its annotation registers it
 * under a fixed id with the severities it may be raised at.
 */
package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An administrator accepted the changed system time.
 */
@EventObject(
        uuid = "0BD057BA4B0C483BA7B318D7A2D10D18",
        id = "time.counter.system.time.change.accepted",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class SystemTimeChangeAcceptedEvent extends AbstractEvent {

    public SystemTimeChangeAcceptedEvent() {
        setL7Title("event.time.counter.system.time.change.accepted.title");
        setL7Description("event.time.counter.system.time.change.accepted.text");
    }
}
