/*
 * Event naming the product version whose installer was downloaded; the same version string is kept
 * for readers and is the only argument of its description text.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The installer of the given product version was downloaded.
 */
@EventObject(uuid = "C857AFC45780444BB671FAE04F57EAB5", id = "autoupdate.download.installer.finished", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class DownloadInstallerFinishedEvent extends AbstractEvent {

    private final String productVersion;

    // The version is stored as given, null included, and the description is built from that same
    // value, so the field and the text cannot differ.
    public DownloadInstallerFinishedEvent(String productVersion) {
        super();
        this.productVersion = productVersion;
        setL7Title("autoupdate.event.download.installer.finished.title");
        setL7Description("autoupdate.event.download.installer.finished.text", productVersion);
    }

    public String getProductVersion() {
        return productVersion;
    }
}
