/*
 * Event summing up the remote transporter update. It keeps the list of updated hosts and the total
 * host count, and builds its title and description from the list's size, the total and the elapsed
 * time.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The remote transporters were updated: the updated hosts out of the total, and the time taken.
 */
@EventObject(uuid = "5DC8200520FA4553AAF15E0757F3DA2A", id = "autoupdate.update.remote.transporters.finished", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class UpdateRemoteTransportersFinishedEvent extends AbstractEvent {

    private final List<TransporterHost> updated;
    private final int total;

    // The list must be non-null because its size is read for both texts. The seconds only reach
    // the description through RenderingUtils.prettySeconds and are not kept. For example, 3
    // updated hosts out of 5 give the title the arguments 3 and 5.
    public UpdateRemoteTransportersFinishedEvent(List<TransporterHost> updated, int total, int seconds) {
        super();
        this.updated = updated;
        this.total = total;
        setL7Title("autoupdate.event.update.remote.transporters.finished.title", updated.size(), total);
        setL7Description("autoupdate.event.update.remote.transporters.finished.text", updated.size(), total, RenderingUtils.prettySeconds(seconds));
    }

    public List<TransporterHost> getUpdated() {
        return updated;
    }

    public int getTotal() {
        return total;
    }
}
