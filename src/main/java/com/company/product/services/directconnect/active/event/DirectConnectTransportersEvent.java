/*
 * Builds a persisted, unique platform event that reports a transporter count, picking the singular
 * or plural transporter wording and passing both the count and the wording to the title and
 * description keys.
 */
package com.company.product.services.directconnect.active.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "dc3w", uuid = "8A9E9EEF3D922965013D922D09F30006", isTransient = false, unique = true, supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class DirectConnectTransportersEvent extends AbstractEvent{
    public DirectConnectTransportersEvent(int count) {
        // Only counts above 1 take the plural key, so a count of 3 gets the plural text while 1, 0
        // or a negative count gets the singular one.
        final Object transporterText = count > 1 ? i18nKey("service.active.dc.count.waiting.event.transporters.text")
                : i18nKey("service.active.dc.count.waiting.event.transporter.text");
        setL7Title("service.active.dc.count.waiting.event.title", count, transporterText);
        setL7Description("service.active.dc.count.waiting.event.text", count, transporterText);
    }
}
