/*
 * Defines an alarm raised when the licence does not allow remote tenants. Its constructor fixes
 * the title and description keys, so the sales address is the only thing that varies between
 * instances.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence does not allow remote tenants: the MSP console does not accept connections.
 */
@EventObject(
        uuid = "DA197F3204B54D7D80B71E0785E4F1AE",
        id = "msp.license.not.supported",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MspLicenseNotSupportedAlarm extends AbstractEvent {

    // The sales address goes only into the description text; the title key takes no arguments.
    public MspLicenseNotSupportedAlarm(String salesEmail) {
        setL7Title("notification.msp.license.not.supported.title");
        setL7Description("notification.msp.license.not.supported.text", salesEmail);
    }
}
