/*
 * Builds the persistent "job.object.processing.started" event, with info severity only, which
 * marks the start of one job object's processing within a given execution.
 */
package com.company.product.services.job.run.processing.action.jobObject.events.processing;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

/**
 * Processing of a job object started within a job execution.
 */
@EventObject(uuid = "8A9E9ED138145C400138145C40D60003", id = "job.object.processing.started", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class JobObjectProcessingStartedEvent extends AbstractJobEvent {

    public JobObjectProcessingStartedEvent(Job job, SourceObjectInfo sourceObjectInfo, JobTypeDescriptor descriptor, Long jobExecutionId) {
        // Unlike the other job events in this package, the job info carries the execution id as
        // well as the job id, which ties the event to one run.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        // SourceObjectInfo already holds a vid, so no inventory conversion is needed.
        setRelatedVids(sourceObjectInfo.getVid());
        setL7Title("event.job.object.processing.started.title", descriptor.getSourceObject(true), descriptor.getAction(false));
        setL7Description("event.job.object.processing.started.text", sourceObjectInfo.getName(), descriptor.getSourceObject(false));
    }
}
