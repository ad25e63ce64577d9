/*
 * Persistent warning raised when more workloads are protected than the embedded database serves
 * well. Its annotation makes it dismissible and allows only WARNING or INFO severity.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * More workloads are protected than the embedded database serves well; an external database is advised.
 */
@EventObject(uuid = "6BC2D64D518F4ED786D7B4B3AD0421DA",
        id = "externaldatabase.load.over.limit",
        isTransient = false,
        dismissible = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO })
public class DatabaseLoadOverLimitEvent extends AbstractEvent {

    // Title and description are localization keys; the description gets no arguments, unlike
    // events that embed a reason.
    public DatabaseLoadOverLimitEvent() {
        setL7Title("event.externaldatabase.load.over.limit.title");
        setL7Description("event.externaldatabase.load.over.limit.text");
    }
}
