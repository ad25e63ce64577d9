/*
 * Event announcing a created bundle: its name appears in both title and description, and its size,
 * rendered for display, appears in the description.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * The support bundle was created.
 */
@EventObject(uuid = "89F43FD6FCED462DA5C03C6E9F213709", id = "services.support.bundle.created", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SupportBundleCreatedEvent extends AbstractEvent {

    public SupportBundleCreatedEvent(String name, Long size) {
        super();
        setL7Title("services.support.bundle.created.title", name);
        // A null size is shown as '-', so the event can be built for a bundle without a recorded
        // size; otherwise prettyBytes formats the byte count.
        setL7Description("services.support.bundle.created.text", name, size == null ? "-" : RenderingUtils.prettyBytes(size));
    }
}
