package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for failed job action
 */
@EventObject(uuid = "2C90508249993D030149993D03600000", id = "job.action.run.failed", isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class JobActionFailedEvent extends AbstractJobEvent {

    /**
     * Constructor of event
     *
     * @param job        job for which action was failed
     * @param actionName action name
     * @param reason     reason of failed action
     */
    public JobActionFailedEvent(Job job, String actionName, Object reason) {
        // Defaults to no retry with a zero interval, so the text without retry is used.
        this(job, actionName, reason, false, 0L);
    }

    /**
     * Constructor of event
     *
     * @param job           job for which action was failed
     * @param actionName    action name
     * @param reason        reason of failed action
     * @param willRetry     flag that action will retry
     * @param retryInterval retry interval in ms
     */
    public JobActionFailedEvent(Job job, String actionName, Object reason, boolean willRetry, long retryInterval) {
        // A null job is accepted, and the event then carries no job info.
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId()));
        setL7Title("event.job.action.failed.title");
        if (willRetry) {
            // The interval is given in milliseconds and shown in whole minutes by integer
            // division. For example, 90000 shows 1 and anything below 60000 shows 0.
            setL7Description("event.job.action.failed.text2", actionName, retryInterval / 60000L, getReason(reason));
        } else {
            setL7Description("event.job.action.failed.text", actionName, getReason(reason));
        }
    }
}
