/*
 * The event raised when a scheduled run is skipped because the job is still running. Besides its
 * localized texts, it keeps the job, the schedule name and a SkippedJobRunEventInfo, so that code
 * handling the event can record the run that did not happen. It has the same shape as EventJoex35.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * A scheduled run was skipped because the job was still running. It carries what the skipped run would have been, so that the activity of the skipped
 * run can be recorded.
 */
@EventObject(
    uuid = "3E791A3326E64F48969A9263F8AD256E",
    id = "job.scheduled.run.skipped.already.running",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class ScheduledRunSkippedAlreadyRunningEvent extends AbstractJobEvent {

    // Marked transient, so default Java serialization leaves the job out. Only a live event object
    // holds it, while the schedule name and skip info are serialized.
    private final transient Job job;
    // This may be null, as the @N annotation on the constructor parameter allows.
    private final String scheduleName;
    private final SkippedJobRunEventInfo skippedJobRunEventInfo;

    public ScheduledRunSkippedAlreadyRunningEvent(Job job, @N String scheduleName, SkippedJobRunEventInfo skippedJobRunEventInfo) {
        this.job = job;
        this.scheduleName = scheduleName;
        this.skippedJobRunEventInfo = skippedJobRunEventInfo;
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.scheduled.run.skipped.already.running.title", job.getName());
        // A null schedule name is shown as the "common.na" key in the description, but the field
        // itself stays null.
        setL7Description("event.job.scheduled.run.skipped.already.running.text", job.getName(), scheduleName == null ? i18nKey("common.na") : scheduleName);
    }

    // After deserialization this returns null, because the job field is transient.
    public Job getJob() {
        return job;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public SkippedJobRunEventInfo getSkippedJobRunEventInfo() {
        return skippedJobRunEventInfo;
    }
}
