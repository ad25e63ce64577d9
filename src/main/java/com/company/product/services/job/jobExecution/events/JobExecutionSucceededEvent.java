/*
 * Builds the persistent, info-only event for a job run that ended successfully. Besides the job
 * info with job and execution ids, it copies the job id and name into fields, so listeners can
 * read them without the job model. The job event handling service reads getJobId from it to start
 * schedules that run after this success. The description shows how long the run took, in readable
 * form.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 * The job run ended successfully.
 */
@EventObject(id = "je.succeeded",
        uuid = "8A9E9ED6375027100001A0B2C3D40704",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionSucceededEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    private String jobName;

    /**
     * @param processedTime seconds the run took
     */
    public JobExecutionSucceededEvent(Job job, int processedTime, Long jobExecutionId, JobTypeDescriptor jobTypeDescriptor) {
        super();
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();

        setL7Title("event.je.succeeded.title");
        // processedTime is in seconds and is multiplied by a long, so the product is computed in
        // long and cannot overflow int: 90 seconds becomes 90000 ms before formatting.
        setL7Description("event.je.succeeded.text", job.getName(), RenderingUtils.prettyMilliseconds(processedTime * 1000L), jobTypeDescriptor.getJobTypeName(false));
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Long getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }
}
