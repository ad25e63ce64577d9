/*
 * Builds a warning-or-error job event that links a source VM to a transporter host. The
 * constructor works out the source parent description from the job and site recovery action and
 * attaches the job id. It relates both the VM and the host, then fills the title from the
 * descriptor and the VM. The description comes from the host and the parent description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A8380814F07F854014F085F48BF0008",
        id = "joex29",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex29 extends AbstractJobEvent {
    // The host is typed as TransporterHost rather than Identifiable as in joex126 and joex127, yet
    // here it is used only through toVid and getName.
    public EventJoex29(final Job job,
                       @N final SiteRecoveryAction siteRecoveryAction,
                       final TransporterHost transporterHost,
                       final Identifiable sourceVm,
                       final JobTypeDescriptor descriptor) {
        final Object sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(transporterHost));
        setL7Title("notification.joex29.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The host's id and name form a pair ahead of the parent description, the same layout the
        // joex126 and joex127 descriptions use.
        setL7Description("notification.joex29.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), sourceParentDescription);
    }
}
