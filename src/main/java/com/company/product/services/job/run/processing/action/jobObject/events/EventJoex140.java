/*
 * Builds a job event about a source object that is either corrupted or not found, as chosen by the
 * caller's flag. The job name, source name and descriptor source object are read once and shared
 * by the title and the description. The annotation leaves isTransient at its default.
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

@EventObject(uuid = "8A9E9E0045A6TH380145AD4238C29140", id = "joex140", supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class EventJoex140 extends AbstractJobEvent {
    public EventJoex140(final Job job, final Identifiable source, final JobTypeDescriptor descriptor, final boolean isCorrupted) {
        final Object jobName = descriptor.getName(false);
        final Object sourceName = source.getName();
        final Object sourceObjectName = descriptor.getSourceObject(false);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source));
        setL7Title("notification.joex140.title", jobName, sourceName, sourceObjectName);
        // The title is the same in both cases; only the description key differs. isCorrupted =
        // true selects "notification.joex140.corrupted.text" and false selects
        // "notification.joex140.not.found.text", and both take the same three arguments in the
        // same order.
        if (isCorrupted) {
            setL7Description("notification.joex140.corrupted.text", sourceName, sourceObjectName, jobName);
        } else {
            setL7Description("notification.joex140.not.found.text", sourceName, sourceObjectName, jobName);
        }
    }
}
