/*
 * Builds the "error109" event from a script name and a VM name, with no job or inventory link set.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event "error109" raised by the job run engine.
 */
@EventObject(uuid = "20DBB7C9B7494EED28FFD025BE98C8BD", id = "error109", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError109 extends AbstractEvent {

    // Only two text arguments, script first and then VM, unlike the three-string events error104,
    // error105, error106 and error112.
    public EventError109(final String scriptName, final String vmName) {
        setL7Title("notification.error109.title", scriptName);
        setL7Description("notification.error109.text", scriptName, vmName);
    }
}
