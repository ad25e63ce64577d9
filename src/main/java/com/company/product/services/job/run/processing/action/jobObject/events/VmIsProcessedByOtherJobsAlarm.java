/*
 * Builds the persistent "vm.processed.by.other.jobs" event, with error or warning severity, which
 * is filed under a job and names, as a plain string, the other job whose processing of the source
 * item blocks it.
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
 * Event "vm.processed.by.other.jobs" raised by the job run engine.
 */
@EventObject(uuid = "61F573C1B8CE761AA2A275A7D04ED933", id = "vm.processed.by.other.jobs", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmIsProcessedByOtherJobsAlarm extends AbstractJobEvent {

    // blockingJobName is only a name, so the blocking job appears in the title and text but is not
    // linked; only sourceItem goes to the related vids.
    public VmIsProcessedByOtherJobsAlarm(final Job job, final String blockingJobName, final Identifiable sourceItem, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // The title takes the descriptor's job type name, then the blocking job name; the text
        // repeats the blocking name with the source name and the source object term.
        setL7Title("notification.vm.processed.by.other.jobs.title", descriptor.getName(true), blockingJobName);
        setL7Description("notification.vm.processed.by.other.jobs.text", blockingJobName, sourceItem.getName(), descriptor.getSourceObject(false));
    }
}
