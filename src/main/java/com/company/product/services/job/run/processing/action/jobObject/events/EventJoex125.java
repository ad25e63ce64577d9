/*
 * Builds a persistent job event, at debug, info, warning or error severity, naming a transporter
 * host and its replacement for a VM on a host. The constructor first derives a recovered-VM name
 * or short reason from the job and site recovery action. It then links the job and four VIDs, and
 * fills the title and description with the VIDs and names of both transporter hosts.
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

/**
 * Job event naming a transporter host and its replacement.
 */
@EventObject(uuid = "8A9E9EEE3F8FC838013F8FC839761040", id = "joex125", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class EventJoex125 extends AbstractJobEvent {

    public EventJoex125(final Job job,
            @N final SiteRecoveryAction siteRecoveryAction,
            final Identifiable transporterHost,
            final Identifiable replacementTransporterHost,
            final Identifiable host,
            final Identifiable vm,
            final JobTypeDescriptor descriptor) {
        // The inherited getSourceParentDescription computes this first from job and
        // siteRecoveryAction; the result fills only the last description argument.
        final Object recoveredVmNameOrShortReason = getSourceParentDescription(job, siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        // Related VIDs go in a fixed order: VM, host, transporter host, then replacement
        // transporter host.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(host),
                InventoryTypeService.toVid(transporterHost),
                InventoryTypeService.toVid(replacementTransporterHost));
        setL7Title("notification.joex125.title",
                InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
                vm.getName(),
                descriptor.getName(false));
        // Each transporter host's VID is placed just before its name, and the host's kind comes
        // from descriptor.getHost(false).
        setL7Description("notification.joex125.text",
                InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
                host.getName(), descriptor.getHost(false),
                InventoryTypeService.toVid(replacementTransporterHost), replacementTransporterHost.getName(),
                recoveredVmNameOrShortReason);
    }
}
