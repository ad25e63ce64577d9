/*
 * Builds a persisted job event reporting that a named action failed on one object of a job run.
 * The constructor fills in the job info, the related inventory ids, and a localized title and
 * description from its arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events.processing;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A8380814FFB1F36014FFB1F36540000", id = "job.object.action.run.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class JobObjectActionFailedEvent extends AbstractJobEvent {

    // Both sourceObject and descriptor are dereferenced without checks, so they must not be null;
    // job may be null.
    public JobObjectActionFailedEvent(Job job, Identifiable sourceObject, JobTypeDescriptor descriptor, String actionName, Object reason, int secondsSpent, Long jobExecutionId) {
        // A null job yields no job info instead of an exception, and jobExecutionId is passed
        // through unchanged.
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("event.job.object.action.failed.title");
        // The description arguments are, in order: action name, object name, the descriptor's
        // source-object wording, elapsed time and reason. secondsSpent is scaled to milliseconds
        // before formatting, so 90 becomes 90000.
        setL7Description("event.job.object.action.failed.text", actionName,
                sourceObject.getName(), descriptor.getSourceObject(false),
                RenderingUtils.prettyMilliseconds(secondsSpent * 1000), getReason(reason));
    }
}
