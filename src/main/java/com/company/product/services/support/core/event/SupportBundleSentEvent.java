/*
 * Event confirming delivery of a bundle; the title carries its name, and the description carries
 * the name and the displayed size.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * The support bundle was delivered.
 */
@EventObject(uuid = "4785A3080FDE4FCE88FE76E5E9A5B59F", id = "services.support.bundle.sent", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SupportBundleSentEvent extends AbstractEvent {

    public SupportBundleSentEvent(String name, Long size) {
        super();
        setL7Title("services.support.bundle.sent.title", name);
        // When the size is unknown (null) the description shows '-' instead of a byte count
        // formatted by prettyBytes.
        setL7Description("services.support.bundle.sent.text", name, size == null ? "-" : RenderingUtils.prettyBytes(size));
    }
}
