/*
 * Defines an event marked transient in its annotation and allowed at info, warning or error
 * severity; it carries no fields, and its constructor sets the title and text from fixed
 * localization keys.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence no longer allows normal operation: the product enters limited mode.
 */
@EventObject(
        uuid = "425DB49A9F7F4ECBB2182B2D952C75EA",
        id = "licensing.limited.mode.enter",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LimitedModeEnter extends AbstractEvent {

    // These keys use the event prefix, unlike the notification keys of the alarms.
    public LimitedModeEnter() {
        setL7Title("event.licensing.limited.mode.enter.title");
        setL7Description("event.licensing.limited.mode.enter.text");
    }
}
