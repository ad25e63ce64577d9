/*
 * Event reporting that a bundle could not be delivered, naming it in title and description and
 * showing its size in the description.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * The support bundle could not be delivered.
 */
@EventObject(uuid = "410DF5E65DED4C2AB228DE5368C839FC", id = "services.support.bundle.sending.failed", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SupportBundleSendingFailedEvent extends AbstractEvent {

    public SupportBundleSendingFailedEvent(String name, Long size) {
        super();
        setL7Title("services.support.bundle.sending.failed.title", name);
        // Size stays a nullable Long: null renders as '-', anything else goes through
        // RenderingUtils.prettyBytes, the same as the created and sent events.
        setL7Description("services.support.bundle.sending.failed.text", name, size == null ? "-" : RenderingUtils.prettyBytes(size));
    }
}
