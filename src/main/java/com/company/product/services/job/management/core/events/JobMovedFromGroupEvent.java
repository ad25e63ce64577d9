/*
 * Builds an informational event reporting that a job left a group. The event is attached to the
 * job's id, and its description names the job and the group it was taken out of.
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
 * Job was removed from group.
 *
 */
@EventObject(
    uuid = "2C90509E78D1249B0178D12603CB0001",
    id = "job.moved.from.group",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO }
)
public class JobMovedFromGroupEvent extends AbstractJobEvent {

    public JobMovedFromGroupEvent(Job job, @N Group oldGroup) {
        // A null group stands for the root group, so a localized root-group key is substituted.
        // The variable is typed Object because it holds either that key or a plain group name.
        Object oldGroupName = (oldGroup == null) ? i18nKey("common.root.group") : oldGroup.getName();
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.job.moved.from.group.title");
        setL7Description("event.job.moved.from.group.text", job.getName(), oldGroupName);
    }
}
