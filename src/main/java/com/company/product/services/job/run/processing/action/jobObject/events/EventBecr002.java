/*
 * Builds the becr002 job event for one job and one source item, filling everything in the
 * constructor. It records the job id, the item's inventory id as the related object, and localized
 * title and text keys. The job type name, the item name and the job type's source object wording
 * fill those keys.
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
 * Event "becr002" raised by the job run engine.
 */
@EventObject(uuid = "7637B34C71D427FF623E40E22E9C48ED", id = "becr002", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventBecr002 extends AbstractJobEvent {

    // job, sourceItem and descriptor must all be non-null, because each is dereferenced here. The
    // title takes descriptor.getName(true), and the text takes getSourceObject(false) after the
    // item name.
    public EventBecr002(final Job job, final Identifiable sourceItem, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.becr002.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.becr002.text", sourceItem.getName(), descriptor.getSourceObject(false));
    }
}
