/*
 * Builds a job event about a source VM that also reports a site URL supplied by the caller. The
 * constructor attaches the job id, relates only the VM's inventory id, and fills the title and
 * description from the "notification.joex145" keys.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "3F9A6C7E8B214D5A9F3C2A7E1B6D4C90",
        id = "joex145",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex145 extends AbstractJobEvent {
    public EventJoex145(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor, final String siteUrl) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.joex145.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // siteUrl is passed straight through as the first description argument, with no formatting
        // or null handling here, ahead of the VM name and the descriptor's source object.
        setL7Description("notification.joex145.text", siteUrl, sourceVm.getName(), descriptor.getSourceObject(false));
    }
}
