/*
 * Defines a unique notification event, allowed at info, warning or error severity, with no fields;
 * its constructor sets fixed localization keys for title and text and passes no parameters to
 * either.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence does not allow multitenancy, which is enabled.
 */
@EventObject(
        uuid = "FE5843DE58C942D5823F0E21E07756A4",
        id = "lic.type.not.in.mt",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseTypeCannotBeInstalledInMtAlarm extends AbstractEvent {

    // Every instance yields the same message.
    public LicenseTypeCannotBeInstalledInMtAlarm() {
        setL7Title("notification.lic.type.not.in.mt.title");
        setL7Description("notification.lic.type.not.in.mt.text");
    }
}
