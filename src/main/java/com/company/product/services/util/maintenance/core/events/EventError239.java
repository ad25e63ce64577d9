/*
 * Event for a nearly full data disk; the caller gives the path, the free space and the minimum,
 * which fill the description in that order.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The disk the product keeps its data on is nearly full.
 */
@EventObject(
        uuid = "8A9E9EEF3D922965013D9310D1F20239",
        id = "error239",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError239 extends AbstractEvent {

    public EventError239(String path, Object freeSpace, Object minimum) {
        setL7Title("notification.error239.title");
        // Free space and minimum are plain Objects passed on as they are, so their units and
        // format are whatever the caller supplies.
        setL7Description("notification.error239.text", path, freeSpace, minimum);
    }
}
