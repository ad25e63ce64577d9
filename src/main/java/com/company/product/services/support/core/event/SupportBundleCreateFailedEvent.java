/*
 * Event raised when creating a support bundle fails; it holds no fields of its own and only fills
 * in localized title and description keys.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A support bundle could not be created.
 */
@EventObject(uuid = "5ACEE687AD6448F39FC6FAEBCB3D15B3", id = "services.support.bundle.create.failed", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SupportBundleCreateFailedEvent extends AbstractEvent {

    public SupportBundleCreateFailedEvent(Throwable cause) {
        super();
        setL7Title("services.support.bundle.create.failed.title");
        // The description's argument is whatever getReason, inherited from AbstractEvent, produces
        // for the given cause; the title takes no arguments.
        setL7Description("services.support.bundle.create.failed.text", getReason(cause));
    }
}
