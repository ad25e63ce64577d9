/*
 * Builds a persistent warning or error job event for one source VM. It links the job and the VM's
 * VID and puts the job type, VM name and source kind in the title.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event related to a single source VM.
 */
@EventObject(uuid = "8A8380814F07F854014F025F48BF0008", id = "joex122", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventJoex122 extends AbstractJobEvent {

    public EventJoex122(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        // job, sourceVm and descriptor are all dereferenced and must be non-null.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.joex122.title",
                descriptor.getName(true),
                sourceVm.getName(),
                descriptor.getSourceObject(false));
        // The description uses the job type name twice in two forms: getName(true) as returned,
        // and getName(false) passed through Lang.lowercase.
        setL7Description("notification.joex122.text", descriptor.getName(true),
                Lang.lowercase(descriptor.getName(false)));
    }
}
