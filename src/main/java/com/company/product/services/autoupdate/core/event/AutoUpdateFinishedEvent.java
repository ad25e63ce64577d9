/*
 * Event object holding the number of remote transporters that were updated and the total number,
 * both fixed at construction and used as the arguments of its description text.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The automatic update finished: the product and the given number of remote transporters were updated.
 */
@EventObject(uuid = "B9A4BBD581DC4830AFAA04CD2A7F95EE", id = "autoupdate.finished", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class AutoUpdateFinishedEvent extends AbstractEvent {

    private final int transporterUpdatedCount;
    private final int transporterTotal;

    // Both counts are stored as given, with no range check, and passed to the description in the
    // same order: updated count first, then total. Reaching here with 4 and 6 gives the text the
    // arguments 4 and 6.
    public AutoUpdateFinishedEvent(int transporterUpdatedCount, int transporterTotal) {
        super();
        this.transporterUpdatedCount = transporterUpdatedCount;
        this.transporterTotal = transporterTotal;
        setL7Title("autoupdate.event.finished.title");
        setL7Description("autoupdate.event.finished.text", transporterUpdatedCount, transporterTotal);
    }

    public int getTransporterUpdatedCount() {
        return transporterUpdatedCount;
    }

    public int getTransporterTotal() {
        return transporterTotal;
    }
}
