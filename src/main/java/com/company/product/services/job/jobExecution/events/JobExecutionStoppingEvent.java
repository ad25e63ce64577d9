/*
 * Builds the persistent event raised while a job is stopping, tied to the job ID only. Its title
 * and description name the job, the reason and the job type.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "je.stopping",
        uuid = "8A9E9ED135BEAD280135BEAD28480000",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionStoppingEvent extends AbstractJobEvent {

    public JobExecutionStoppingEvent(Job job, I18nKey reason, JobTypeDescriptor jobTypeDescriptor) {
        super();

        Long jobId = job.getId();
        setJobInfo(EventJobInfo.create(jobId));

        setL7Title("event.je.stopping.title");
        setL7Description("event.je.stopping.text"
                , job.getName()
                , getReason(reason != null ? reason : i18nKey("common.reason.logs"))
                , jobTypeDescriptor.getJobTypeName(false));
    }

}
