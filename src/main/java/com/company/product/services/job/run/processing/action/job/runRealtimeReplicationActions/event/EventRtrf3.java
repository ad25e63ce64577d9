/*
 * Declares the event type error.rtrf3. It is a persisted (non-transient) job event that can be
 * raised at error or warning severity, and its texts come from the rtrf3 message keys.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Real-time replication alarm about one VM, named in title and text.
 */
@EventObject(uuid = "D36FFB87308B4B72C1C4232ECF87C38F", id = "error.rtrf3", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrf3 extends AbstractJobEvent {

    // No job info and no related inventory ids are set, so only the name string passed into both
    // texts identifies the VM.
    public EventRtrf3(final String vmName) {
        setL7Title("vmware.event.real.time.replication.rtrf3.title", vmName);
        setL7Description("vmware.event.real.time.replication.rtrf3.text", vmName);
    }
}
