/*
 * Builds a persistent warning or error job event for one source VM. It links the job and the VM's
 * VID, puts the job type name and VM name in the title, and puts only the job type name in the
 * description.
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

/**
 * Job event related to a single source VM.
 */
@EventObject(uuid = "U39CO8K39F07F8E9UH8F07F854EDU384", id = "error451", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventError451 extends AbstractJobEvent {

    public EventError451(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        // All three arguments are dereferenced, so a null job, VM or descriptor throws
        // NullPointerException.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error451.title", descriptor.getName(true), sourceVm.getName());
        // getName(true) is used again here, so the title and description show the same form of the
        // job type name.
        setL7Description("notification.error451.text", descriptor.getName(true));
    }

}
