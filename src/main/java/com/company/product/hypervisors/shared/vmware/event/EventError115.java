package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * A guest script could not be started because the guest file or program was not found.
 */
@EventObject(uuid = "352B71B01BFBCAFF36E1F48858569BBE", id = "error115", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError115 extends AbstractEvent {

    public EventError115(String displayName, String vmName) {
        setL7Title("notification.error115.title", displayName, vmName);
        setL7Description("notification.error115.text", displayName, vmName);
    }
}
