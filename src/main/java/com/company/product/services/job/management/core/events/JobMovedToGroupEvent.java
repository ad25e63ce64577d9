/*
 * Builds an informational event reporting that a job was placed into a group. The event is tied to
 * the job's id, and its description gives the job's name and the destination group.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.management.core.model.Job;

/**
 *
 * Job was moved into group.
 *
 */
@EventObject(
    uuid = "2C90509E78D1249B0178D1249B220000",
    id = "job.moved.to.group",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO }
)
public class JobMovedToGroupEvent extends AbstractJobEvent {

    public JobMovedToGroupEvent(Job job, @N Group newGroup) {
        // A null destination means the root group, so the localized root-group key replaces a
        // name. Object typing lets either form be passed as a message argument.
        Object newGroupName = (newGroup == null) ? i18nKey("common.root.group") : newGroup.getName();
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.to.group.title");
        setL7Description("event.job.moved.to.group.text", job.getName(), newGroupName);
    }
}
