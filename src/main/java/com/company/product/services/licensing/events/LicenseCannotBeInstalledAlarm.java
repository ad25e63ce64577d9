/*
 * Defines a data-free notification event, marked unique and allowed at info, warning or error
 * severity, whose only content is the pair of localization keys its constructor sets for title and
 * text.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A licence could not be opened, verified or installed.
 */
@EventObject(
        uuid = "102CE2F6DB7E4C9F9324634540769C32",
        id = "lic.cannot.be.installed",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseCannotBeInstalledAlarm extends AbstractEvent {

    // The text key gets no parameters, so the message carries no detail of which step failed.
    public LicenseCannotBeInstalledAlarm() {
        setL7Title("notification.lic.cannot.be.installed.title");
        setL7Description("notification.lic.cannot.be.installed.text");
    }
}
