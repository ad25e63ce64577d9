/*
 * Builds the "error112" event for a script, a VM and a host, all given as strings; no job info or
 * related ids are attached.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event "error112" raised by the job run engine.
 */
@EventObject(uuid = "B1C902F100B62EF0F5E95A307CCF7BA6", id = "error112", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError112 extends AbstractEvent {

    // host is the last text argument, after the script and VM names; the title names only the
    // script.
    public EventError112(final String scriptName, final String vmName, final String host) {
        setL7Title("notification.error112.title", scriptName);
        setL7Description("notification.error112.text", scriptName, vmName, host);
    }
}
