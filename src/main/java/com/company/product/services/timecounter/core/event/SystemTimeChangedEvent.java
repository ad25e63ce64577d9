/*
 * Alarm event carrying how far, in milliseconds, the system time was found from the expected time.
 * The value is kept for getDifferenceMillis and is also passed as the argument of the localized
 * description. The annotation marks the event unique and not dismissible.
 */
package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The system time moved away from the time counter: retention that depends on time is suspended until the change is accepted.
 */
@EventObject(
        uuid = "3A3CB45ADE4A48AC8606DD592BC0B816",
        id = "time.counter.system.time.changed",
        unique = true,
        dismissible = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class SystemTimeChangedEvent extends AbstractEvent {

    // Null is accepted and passed on to the description unchanged.
    private final Long differenceMillis;

    public SystemTimeChangedEvent(Long differenceMillis) {
        this.differenceMillis = differenceMillis;
        setL7Title("event.time.counter.system.time.changed.title");
        setL7Description("event.time.counter.system.time.changed.text", differenceMillis);
    }

    public Long getDifferenceMillis() {
        return differenceMillis;
    }
}
