/*
 * Defines a unique notification event, allowed at info, warning or error severity, whose
 * description key takes the licence version string as its only parameter.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence was issued for another product version.
 */
@EventObject(
        uuid = "5F2D67B299504028BB71597041559A93",
        id = "lic.wrong.version",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class WrongLicenseVersionAlarm extends AbstractEvent {

    // The version string is placed in the text exactly as passed, with no null check or
    // formatting.
    public WrongLicenseVersionAlarm(String licenseVersion) {
        setL7Title("notification.lic.wrong.version.title");
        setL7Description("notification.lic.wrong.version.text", licenseVersion);
    }
}
