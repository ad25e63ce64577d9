/*
 * Builds the "error105" event from plain strings alone; it sets no job info or related ids, so
 * nothing links it to a job run.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event "error105" raised by the job run engine.
 */
@EventObject(uuid = "61DE8FF0B510CDF1CA2425652695B422", id = "error105", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError105 extends AbstractEvent {

    // actionName fills both the title and text keys; vmName and reason are passed to the text
    // unchanged, after the action name.
    public EventError105(final String actionName, final String vmName, final String reason) {
        setL7Title("notification.error105.title", actionName);
        setL7Description("notification.error105.text", actionName, vmName, reason);
    }
}
