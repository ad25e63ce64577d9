/*
 * Raises the event for a failed guest script. The caller's reason goes into the description only.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * A guest script failed in the VM; the text carries the reason.
 */
@EventObject(uuid = "F9EB335783AEE7713E67932AF0572313", id = "error110", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError110 extends AbstractEvent {

    public EventError110(String displayName, String vmName, String reason) {
        // The title gets just the display name and VM name, so its arguments stay the same across
        // failures with different reasons.
        setL7Title("notification.error110.title", displayName, vmName);
        setL7Description("notification.error110.text", displayName, vmName, reason);
    }
}
