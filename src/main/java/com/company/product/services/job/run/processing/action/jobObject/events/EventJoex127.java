/*
 * Builds the same kind of event as joex126 without a fixed host: it names a transporter host and
 * its replacement for a VM. The constructor works out the source parent description from the job
 * and site recovery action, then attaches the job id. It records the VM and both hosts as related
 * inventory ids and renders the title and description from the "notification.joex127" keys.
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

@EventObject(uuid = "8A9E9EEE3F8FC838513F4FD37AB41802",
        id = "joex127",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex127 extends AbstractJobEvent {

    public EventJoex127(final Job job,
                        @N final SiteRecoveryAction siteRecoveryAction,
                        final Identifiable transporterHost,
                        final Identifiable replacementTransporterHost,
                        final Identifiable vm,
                        final JobTypeDescriptor descriptor) {
        // Only the description uses this value, as its last argument.
        final Object sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(transporterHost), InventoryTypeService.toVid(replacementTransporterHost));
        // Unlike joex126, the title carries the descriptor's job name but not its source object.
        setL7Title("notification.joex127.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), vm.getName(), descriptor.getName(false));
        // The slot between the two host pairs takes the descriptor's host rather than a third
        // Identifiable; job, vm and both hosts are dereferenced, so none of them may be null.
        setL7Description("notification.joex127.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), descriptor.getHost(false), InventoryTypeService.toVid(replacementTransporterHost), replacementTransporterHost.getName(), sourceParentDescription);
    }
}
