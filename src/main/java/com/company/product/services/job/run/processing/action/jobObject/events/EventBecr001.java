/*
 * Builds the job event becr001 for one source VM and links only that VM. Title and description are
 * filled from the job type descriptor. The job type name is lowercased once and reused in both
 * texts, together with the source description. The descriptor's source disk text appears only in
 * the description.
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

@EventObject(uuid = "8A8380814F07F854714F07F854E11234", id = "becr001", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr001 extends AbstractJobEvent {

    public EventBecr001(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        // Lowercased once here, so the title and the description show the same form of the job
        // type name.
        final Object jobTypeName = Lang.lowercase(descriptor.getName(true));
        final Object sourceDescription = descriptor.getSourceObject(false);
        final Object diskDescription = descriptor.getSourceDisk(false);
        setL7Title("notification.becr001.title", jobTypeName, sourceVm.getName(), sourceDescription);
        // The argument order differs from the title: the VM name comes first, and the disk
        // description is added last.
        setL7Description("notification.becr001.text", sourceVm.getName(), jobTypeName, sourceDescription, diskDescription);
    }
}
