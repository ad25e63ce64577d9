/*
 * Builds the job event becr006 for one source VM. The caller supplies the savepoint type as plain
 * text, and it is used only in the title. The description carries just the VM name and the
 * descriptor's source description.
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

@EventObject(uuid = "8A8380814F07F854714F07F854E11236", id = "becr006", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr006 extends AbstractJobEvent {

    public EventBecr006(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor, final String savepointType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        final Object sourceDescription = descriptor.getSourceObject(false);
        // savepointType is passed through as given, with no lowercasing or Lang lookup, unlike the
        // values taken from the descriptor.
        setL7Title("notification.becr006.title", savepointType, sourceVm.getName(), sourceDescription);
        setL7Description("notification.becr006.text", sourceVm.getName(), sourceDescription);
    }
}
