/*
 * Builds the persistent event for a failed job execution, allowing error, warning and info
 * severities. It keeps the job ID, execution ID, job name and reason in fields that the getters
 * expose. The description renders the job name, the elapsed time and the job type.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(id = "je.failed",
        uuid = "2C9050823360176301336026F4850002",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionFailedEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    private Object reason;
    private String jobName;

    public JobExecutionFailedEvent(Job job, String reason, int processedTime, Long jobExecutionId, JobTypeDescriptor jobTypeDescriptor) {
        super();
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();
        // A null reason is replaced with the common key that points to the logs, so callers
        // without a reason still get a reason value.
        this.reason = reason != null ? reason : i18nKey("common.reason.logs");

        setL7Title("event.je.failed.title");
        // processedTime is in seconds and is multiplied by 1000 for prettyMilliseconds, so 90
        // becomes 90000 ms. The reason is stored but does not appear in the description.
        setL7Description("event.je.failed.text", job.getName(), RenderingUtils.prettyMilliseconds(processedTime * 1000), jobTypeDescriptor.getJobTypeName(false));
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Object getReason() {
        return reason;
    }

    public String getJobName() {
        return jobName;
    }
}
