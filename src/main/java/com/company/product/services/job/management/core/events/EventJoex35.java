package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * A scheduled run was skipped because a schedule of higher priority runs the job at the same time. It carries what the skipped run would have been, so that the activity of the skipped
 * run can be recorded.
 */
@EventObject(
    uuid = "B1BF159A9B604433BBCAFD2703BF1B74",
    id = "joex35",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventJoex35 extends AbstractJobEvent {

    private final transient Job job;
    private final String jobScheduleName;
    private final SkippedJobRunEventInfo skippedJobRunEventInfo;

    public EventJoex35(Job job, @N String jobScheduleName, SkippedJobRunEventInfo skippedJobRunEventInfo) {
        this.job = job;
        this.jobScheduleName = jobScheduleName;
        this.skippedJobRunEventInfo = skippedJobRunEventInfo;
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.joex35.title", job.getName());
        setL7Description("event.joex35.text", job.getName(), jobScheduleName == null ? i18nKey("common.na") : jobScheduleName);
    }

    public Job getJob() {
        return job;
    }

    public String getJobScheduleName() {
        return jobScheduleName;
    }

    public SkippedJobRunEventInfo getSkippedJobRunEventInfo() {
        return skippedJobRunEventInfo;
    }
}
