/*
 * Defines a unique platform event, raisable as info, warning or error, whose localized title and
 * text both carry the host of the MSP console.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The MSP console runs a product version this installation cannot work with.
 */
@EventObject(
        uuid = "7FCD4CD57C9E463EA9A4C3C5FF73C2EF",
        id = "msp.standalone.incompatible.version",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MSPIncompatibleVersionEvent extends AbstractEvent {

    // The host is the only argument given to either message key, so title and text can name the
    // console but carry nothing else.
    public MSPIncompatibleVersionEvent(String host) {
        setL7Title("event.msp.standalone.incompatible.version.title", host);
        setL7Description("event.msp.standalone.incompatible.version.text", host);
    }
}
