/*
 * Builds a persistent job event about a transporter host serving a VM, naming three hosts (the
 * original, a replacement and a fixed one) alongside the job's source object. All the work happens
 * in the constructor, in one pass. It works out the source parent description from the job and
 * site recovery action, then attaches the job id. Next it records the inventory ids of the VM and
 * all three hosts. Last, it fills a localized title and description from the
 * "notification.joex126" keys.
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

@EventObject(uuid = "8A9E9EEE3F8FC838013F2FCE98DC6001",
        id = "joex126",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex126 extends AbstractJobEvent {
    public EventJoex126(final Job job,
                        @N final SiteRecoveryAction siteRecoveryAction,
                        final Identifiable transporterHost,
                        final Identifiable replacementTransporterHost,
                        final Identifiable fixedTransporterHost,
                        final Identifiable vm,
                        final JobTypeDescriptor descriptor) {
        // Computed from the job and the action before anything else is set; only the description
        // uses it, as its final argument.
        final Object sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        // getName is called below on the VM and on all three hosts, and getId above on the job, so
        // none of these may be null.
        setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(fixedTransporterHost), InventoryTypeService.toVid(transporterHost), InventoryTypeService.toVid(replacementTransporterHost));

        setL7Title("notification.joex126.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), vm.getName(), descriptor.getSourceObject(false), descriptor.getName(false));
        // After the key come id-and-name pairs for the original, fixed and replacement hosts, then
        // the source parent description; keep this order in step with the message text for the
        // key.
        setL7Description("notification.joex126.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), InventoryTypeService.toVid(fixedTransporterHost), fixedTransporterHost.getName(), InventoryTypeService.toVid(replacementTransporterHost), replacementTransporterHost.getName(), sourceParentDescription);
    }
}
