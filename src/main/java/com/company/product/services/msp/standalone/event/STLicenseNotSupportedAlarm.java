/*
 * Defines a unique platform event, raisable as info, warning or error, whose localized title takes
 * no argument and whose text takes a sales contact address.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence does not allow connecting to an MSP console.
 */
@EventObject(
        uuid = "62DCB31E5FCC4D54A7EEB98085089689",
        id = "msp.standalone.license.not.supported",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class STLicenseNotSupportedAlarm extends AbstractEvent {

    // Only the description key receives salesEmail; both keys sit under the notification prefix,
    // not the event prefix used by the incompatible-version event.
    public STLicenseNotSupportedAlarm(String salesEmail) {
        setL7Title("notification.msp.standalone.license.not.supported.title");
        setL7Description("notification.msp.standalone.license.not.supported.text", salesEmail);
    }
}
