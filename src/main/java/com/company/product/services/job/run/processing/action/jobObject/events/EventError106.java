/*
 * Builds the "error106" event for a script, a VM and a power state, taking only strings and
 * setting neither job info nor related ids.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event "error106" raised by the job run engine.
 */
@EventObject(uuid = "F2A737CA233165127FEC893EF2CA49DE", id = "error106", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError106 extends AbstractEvent {

    // powerState arrives as a string and is passed on with no conversion; scriptName is the only
    // title argument.
    public EventError106(final String scriptName, final String vmName, final String powerState) {
        setL7Title("notification.error106.title", scriptName);
        setL7Description("notification.error106.text", scriptName, vmName, powerState);
    }
}
