package com.company.product.services.notification.message.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm: mails have failed for at least an hour. Unique, so repeated failures keep one alarm;
 * dismissed by the next successful send.
 */
@EventObject(uuid = "7ECB34A662CD40529A36CA8086A0D263", id = "error310", isTransient = false, unique = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError310 extends AbstractEvent {

    public EventError310(String reason) {
        super();
        setL7Title("notification.error310.title");
        setL7Description("notification.error310.text", reason);
    }
}
