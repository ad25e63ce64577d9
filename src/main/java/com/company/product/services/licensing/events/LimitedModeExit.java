/*
 * Defines a transient event, allowed at info, warning or error severity, with no fields; only
 * fixed localization keys for title and text are set.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A usable licence was installed: the product leaves limited mode.
 */
@EventObject(
        uuid = "6E6C5E749F584D5093A788267C666D26",
        id = "licensing.limited.mode.exit",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LimitedModeExit extends AbstractEvent {

    // No parameters reach the text, so it cannot say which licence ended limited mode.
    public LimitedModeExit() {
        setL7Title("event.licensing.limited.mode.exit.title");
        setL7Description("event.licensing.limited.mode.exit.text");
    }
}
