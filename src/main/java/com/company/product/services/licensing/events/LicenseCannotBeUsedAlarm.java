/*
 * Defines a unique notification event, allowed at info, warning or error severity, that holds no
 * state: the constructor sets only localization keys for its title and description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The installed licence cannot be used with this installation.
 */
@EventObject(
        uuid = "245A29E9694D4801B0E932A59E7854B1",
        id = "lic.cannot.be.used",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseCannotBeUsedAlarm extends AbstractEvent {

    // No arguments are taken, so each raised instance shows identical text.
    public LicenseCannotBeUsedAlarm() {
        setL7Title("notification.lic.cannot.be.used.title");
        setL7Description("notification.lic.cannot.be.used.text");
    }
}
