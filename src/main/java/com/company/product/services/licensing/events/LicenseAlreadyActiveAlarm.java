/*
 * Defines a notification event, marked unique and allowed at info, warning or error severity, that
 * carries no data of its own; everything it shows comes from the localization keys set in its
 * constructor.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence to install is already active.
 */
@EventObject(
        uuid = "5BE88F2F079E436C9B26E5A0E1EF6218",
        id = "lic.already.active",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseAlreadyActiveAlarm extends AbstractEvent {

    // Takes no arguments, so every instance reads the same.
    public LicenseAlreadyActiveAlarm() {
        setL7Title("notification.lic.already.active.title");
        setL7Description("notification.lic.already.active.text");
    }
}
