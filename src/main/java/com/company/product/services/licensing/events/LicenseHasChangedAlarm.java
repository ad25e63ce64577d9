/*
 * Defines a unique notification event allowed at three severities; it stores nothing about the old
 * or new licence, and its constructor only assigns the localization keys for title and text.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The active licence was replaced by another licence.
 */
@EventObject(
        uuid = "C28490359E3D4BF7BEF80251D68C71F0",
        id = "lic.has.changed",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseHasChangedAlarm extends AbstractEvent {

    // Both keys are fixed strings without parameters.
    public LicenseHasChangedAlarm() {
        setL7Title("notification.lic.has.changed.title");
        setL7Description("notification.lic.has.changed.text");
    }
}
