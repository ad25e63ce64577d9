/*
 * Builds the persistent event for a stopped job execution, storing the job ID, execution ID and
 * name for the getters. The description combines the job name, the job type, an optional
 * stop-reason fragment and the elapsed time. Only the STOP_REASON enum decides whether that
 * fragment appears.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.utils.RenderingUtils;

@EventObject(id = "je.stopped",
        uuid = "8A9E9ED135BEAD280135BEB5F9A70001",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class JobExecutionStoppedEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    private String jobName;

    public JobExecutionStoppedEvent(Job job, String reason, JobRunTask.STOP_REASON stopReason, int processedTime, Long jobExecutionId, JobTypeDescriptor jobTypeDescriptor) {
        super();
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));

        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();
        // This is computed before the description so that an absent reason can become an empty
        // string instead of a prefixed fragment.
        final Object stopReasonDescription = createStopReasonDescription(stopReason);

        setL7Title("event.je.stopped.title");
        setL7Description("event.je.stopped.text"
                , job.getName()
                , jobTypeDescriptor.getJobTypeName(false)
                , stopReasonDescription == null ? "" : prefix(stopReasonDescription).setText(" ")
                , RenderingUtils.prettyMilliseconds(processedTime * 1000)
        );
    }

    // Maps a stop reason to a localized fragment. Only DATABASE_SWITCH has one, so null and every
    // other value return null.
    private Object createStopReasonDescription(JobRunTask.STOP_REASON stopReason) {
        Object stopReasonDescription = null;
        if (stopReason != null) {
            switch (stopReason) {
                case DATABASE_SWITCH: {
                    stopReasonDescription = i18nKey("event.je.stopped.reason.switch");
                    break;
                }
            }
        }
        return stopReasonDescription;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public String getJobName() {
        return jobName;
    }
}
