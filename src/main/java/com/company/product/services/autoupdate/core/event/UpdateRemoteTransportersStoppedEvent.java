/*
 * Event reporting that the remote transporter update stopped before its end. It keeps the hosts
 * updated up to then, and its text gives how many there were and how long the update ran, with no
 * total.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The update of the remote transporters was stopped; the hosts updated before the stop.
 */
@EventObject(uuid = "FB58AED80A37431A94A195A43E0EF1FB", id = "autoupdate.update.remote.transporters.stopped", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class UpdateRemoteTransportersStoppedEvent extends AbstractEvent {

    private final List<TransporterHost> updated;

    // The list must not be null, since its size is read for both the title and the description.
    // The seconds go only into the text, through RenderingUtils.prettySeconds, and are not stored.
    public UpdateRemoteTransportersStoppedEvent(List<TransporterHost> updated, int seconds) {
        super();
        this.updated = updated;
        setL7Title("autoupdate.event.update.remote.transporters.stopped.title", updated.size());
        setL7Description("autoupdate.event.update.remote.transporters.stopped.text", updated.size(), RenderingUtils.prettySeconds(seconds));
    }

    public List<TransporterHost> getUpdated() {
        return updated;
    }
}
