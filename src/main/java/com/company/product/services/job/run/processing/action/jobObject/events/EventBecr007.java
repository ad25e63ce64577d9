/*
 * Builds the job event becr007 for one source VM. The title and the description take the same four
 * arguments in the same order. The last argument, the lowercased job type name, is left empty for
 * backup copy jobs.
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

@EventObject(uuid = "8A8380814F07F854714F07F854E11237", id = "becr007", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr007 extends AbstractJobEvent {

    public EventBecr007(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        final Object sourceDescription = descriptor.getSourceObject(false);
        // For a backup copy job this is the empty string, so the fourth argument is "" while the
        // first still carries the job type name. For any other job, both positions hold the same
        // lowercased name.
        final Object sourceType = (job.isBackupCopyJob() ? "" : Lang.lowercase(descriptor.getName(true)));
        // descriptor.getName(true) is lowercased again in each call instead of reusing sourceType,
        // because sourceType may be empty.
        setL7Title("notification.becr007.title", Lang.lowercase(descriptor.getName(true)), sourceVm.getName(), sourceDescription, sourceType);
        setL7Description("notification.becr007.text", Lang.lowercase(descriptor.getName(true)), sourceVm.getName(), sourceDescription, sourceType);
    }
}
