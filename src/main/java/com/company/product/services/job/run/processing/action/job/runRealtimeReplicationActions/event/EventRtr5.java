/*
 * Declares the event type error.rtr5. It is a persisted (non-transient) job event that can be
 * raised at error or warning severity, and its texts come from the rtr5 message keys.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Real-time replication alarm about one VM, named in title and text.
 */
@EventObject(uuid = "5A3188D05C5EC12E8A166E0425C96AF9", id = "error.rtr5", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr5 extends AbstractJobEvent {

    // No job info and no related inventory ids are set, so only the name string passed into both
    // texts identifies the VM.
    public EventRtr5(final String vmName) {
        setL7Title("vmware.event.real.time.replication.rtr5.title", vmName);
        setL7Description("vmware.event.real.time.replication.rtr5.text", vmName);
    }
}
