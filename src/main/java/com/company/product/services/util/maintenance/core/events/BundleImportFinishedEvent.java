/*
 * Builds the notification for a finished configuration bundle import. The succeeded flag picks
 * between the finished and failed title and text keys, and the bundle name fills both.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A configuration bundle import ended (succeeded, or failed with a reason).
 */
@EventObject(
        uuid = "2C7E5A913B8D4F60A1E27D4C9B3F0A56",
        id = "bundle.import.finished",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class BundleImportFinishedEvent extends AbstractEvent {

    // Read back through isSucceeded; the same value chooses the message keys in the constructor.
    private final boolean succeeded;

    public BundleImportFinishedEvent(String bundleName, boolean succeeded, @N String reason) {
        this.succeeded = succeeded;
        setL7Title(succeeded ? "notification.bundle.import.finished.title" : "notification.bundle.import.failed.title", bundleName);
        // The reason may be null, as on success; it goes through the inherited getReason before
        // becoming the description's second argument.
        setL7Description(succeeded ? "notification.bundle.import.finished.text" : "notification.bundle.import.failed.text", bundleName, getReason(reason));
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
