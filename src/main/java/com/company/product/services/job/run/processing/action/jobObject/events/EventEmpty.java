package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Placeholder event for a plugin report that carries no event: it has no text and listeners skip
 * it, so it is never recorded.
 */
@EventObject(uuid = "2A6F0E1C44B24D4FB1F3C3E1A0D7E001", id = "empty", isTransient = true, isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.INFO})
public class EventEmpty extends AbstractEvent {

    public EventEmpty() {
        setTransient(true);
    }
}
