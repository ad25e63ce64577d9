/*
 * Event raised by ReloadUpdateScheduleOperation when an update that was already scheduled gets a
 * different future start; it keeps the new start for readers.
 */
package com.company.product.services.autoupdate.core.event;

import org.joda.time.DateTime;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The product update was moved to start at the given time.
 */
@EventObject(uuid = "32A40166A5D245D68DFC87D1C299C2E5", id = "autoupdate.update.product.rescheduled", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class UpdateProductRescheduledEvent extends AbstractEvent {

    private final DateTime start;

    // The start is passed to prettyDate with the pattern yyyy-MM-dd HH:mm, given twice, to build
    // the description. The DateTime keeps the zone it was built in, which comes from the schedule
    // time zone setting.
    public UpdateProductRescheduledEvent(DateTime start) {
        super();
        this.start = start;
        setL7Title("autoupdate.update.product.rescheduled.title");
        setL7Description("autoupdate.update.product.rescheduled.text", prettyDate(start, "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm"));
    }

    public DateTime getStart() {
        return start;
    }
}
