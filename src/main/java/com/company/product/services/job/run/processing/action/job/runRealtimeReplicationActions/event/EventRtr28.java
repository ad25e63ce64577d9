/*
 * Builds a job event reporting that installing or updating the journal service on a transporter
 * host failed, with the message of the given throwable placed in the description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

@EventObject(
        uuid = "FE90BB1EDBA248F88BF99C3353A0D6B4",
        id = "error.rtr28.rtr.journal.service",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtr28 extends AbstractJobEvent {
    public EventRtr28(TransporterHost transporterHost, Throwable t, boolean actionTypeUpdated) {
        // The flag picks the update key or the install key. The same key goes through the
        // inherited i18nKey helper for the title and through capitalize for the description, so
        // both texts name the same action. No job info or related references are set.
        setL7Title("vmware.event.real.time.replication.rtr28.title", actionTypeUpdated ? i18nKey("service.realtime.replication.journal.service.update") : i18nKey("service.realtime.replication.journal.service.install"));
        setL7Description("vmware.event.real.time.replication.rtr28.text",
                actionTypeUpdated ? capitalize("service.realtime.replication.journal.service.update") : capitalize("service.realtime.replication.journal.service.install"),
                transporterHost.getName(), Utils.getMessage(t)
        );
    }
}
