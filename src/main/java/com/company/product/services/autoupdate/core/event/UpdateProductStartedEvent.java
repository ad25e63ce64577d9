/*
 * Event with no payload that marks the start of the product update; its title and description are
 * fixed keys that take no arguments.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The product update started; schedules are paused until it ends.
 */
@EventObject(uuid = "2E570B3EDA6A48C88FD17BFF9DC74A00", id = "autoupdate.update.product.started", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class UpdateProductStartedEvent extends AbstractEvent {
    // Nothing is stored, so all the meaning lies in the event's type and its two fixed text keys.
    public UpdateProductStartedEvent() {
        super();
        setL7Title("autoupdate.event.update.product.started.title");
        setL7Description("autoupdate.event.update.product.started.text");
    }
}
