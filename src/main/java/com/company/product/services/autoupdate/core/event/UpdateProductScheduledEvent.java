/*
 * Event raised by ReloadUpdateScheduleOperation the first time a future start is set, when no
 * earlier start was recorded; it keeps that start for readers.
 */
package com.company.product.services.autoupdate.core.event;

import org.joda.time.DateTime;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The product update was scheduled to start at the given time.
 */
@EventObject(uuid = "5171E940DE3043389548A6B6290096DB", id = "autoupdate.update.product.scheduled", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class UpdateProductScheduledEvent extends AbstractEvent {

    private final DateTime start;

    // The description is built from the start through prettyDate with the pattern yyyy-MM-dd
    // HH:mm. The start must be non-null because it is formatted here at construction.
    public UpdateProductScheduledEvent(DateTime start) {
        super();
        this.start = start;
        setL7Title("autoupdate.update.product.scheduled.title");
        setL7Description("autoupdate.update.product.scheduled.text", prettyDate(start, "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm"));
    }

    public DateTime getStart() {
        return start;
    }
}
