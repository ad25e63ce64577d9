/*
 * Declares the event type error.rtrf2. It is a persisted job event at error or warning severity
 * whose title and text both come from the rtrf2 keys, filled with one VM name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Event "error.rtrf2" raised by the job run engine.
 */
@EventObject(uuid = "C4EA25C203B834BA2F46F7738532370C", id = "error.rtrf2", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrf2 extends AbstractJobEvent {

    // No job info and no related inventory ids are set, so only the name string passed into both
    // texts identifies the VM.
    public EventRtrf2(final String vmName) {
        setL7Title("vmware.event.real.time.replication.rtrf2.title", vmName);
        setL7Description("vmware.event.real.time.replication.rtrf2.text", vmName);
    }
}
