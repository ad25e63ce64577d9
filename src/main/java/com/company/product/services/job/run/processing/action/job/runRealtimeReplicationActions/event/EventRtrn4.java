/*
 * Builds a job event naming a transporter host and whether the journal service was installed or
 * updated on it. The event carries no error cause, no job info and no related references.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "FE12BB1EDBA248F88BF99C3353A0D5B4",
        id = "error.rtrn4.rtr.job",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtrn4 extends AbstractJobEvent {
    public EventRtrn4(TransporterHost transporter, boolean actionTypeUpdated) {
        // Both texts use the same key, chosen by the flag and converted with Lang.toKey. In the
        // description the host name comes first and the action second, the reverse of the
        // install-or-update failure event, so the template's placeholders must follow that order.
        setL7Title("vmware.event.real.time.replication.rtrn4.title", actionTypeUpdated ? Lang.toKey("service.realtime.replication.journal.service.updated") : Lang.toKey("service.realtime.replication.journal.service.installed"));
        setL7Description("vmware.event.real.time.replication.rtrn4.text",
                transporter.getName(),
                actionTypeUpdated ? Lang.toKey("service.realtime.replication.journal.service.updated") : Lang.toKey("service.realtime.replication.journal.service.installed")
        );
    }
}
