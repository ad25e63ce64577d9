/*
 * Builds the job event error32 for a source VM. The VM is described by a name supplied by the
 * caller and a type word taken from the job type descriptor. Which descriptor word is used depends
 * on the job's type.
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

@EventObject(uuid = "8A8380814F07F854014F085418780005", id = "error32", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError32 extends AbstractJobEvent {

    public EventError32(final Job job, final Identifiable sourceVm, final String vmName, final JobTypeDescriptor descriptor) {
        final Object vmType;
        // Backup jobs describe the VM with the source object text, and every other job type uses
        // the target object text. A null job type would throw NullPointerException, as any switch
        // on a null enum does.
        switch (job.getType()) {
            case BACKUP:
                vmType = descriptor.getSourceObject(false);
                break;
            default:
                vmType = descriptor.getTargetObject(false);
                break;
        }

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error32.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error32.text", vmName, vmType);
    }
}
