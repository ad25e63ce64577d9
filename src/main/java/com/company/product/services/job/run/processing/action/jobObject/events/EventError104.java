/*
 * Builds the "error104" event from three plain strings, with no job info or related inventory ids,
 * so nothing links it to a job run.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event "error104" raised by the job run engine.
 */
@EventObject(uuid = "A96EB9E667B30B6CCEEF246AFC593339", id = "error104", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError104 extends AbstractEvent {

    // The action name goes to both the title and the text; vmName and reason appear only in the
    // text, after the action name and in that order.
    public EventError104(final String actionName, final String vmName, final String reason) {
        setL7Title("notification.error104.title", actionName);
        setL7Description("notification.error104.text", actionName, vmName, reason);
    }
}
