/*
 * Builds a persistent job event for a failed lock attempt, with severities from debug to error.
 * The title and description are localized keys filled with the job's vid and name, and the
 * description also carries one lock reason.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collection;

/**
 * Event for a failed attempt to lock an inventory object related to a Job.
 */
@EventObject(uuid = "8A9E9ED439E3765D0139E3765D7C0017", id = "joex0", isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class JobCannotLockEvent extends AbstractJobEvent {

    // The job must be non-null, because its id, vid and name are read directly. The reason
    // collection must be non-null but may be empty.
    public JobCannotLockEvent(Job job, Collection<LockingConstants.LOCK_REASON> lockReasons) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex0.title", InventoryTypeService.toVid(job), job.getName());
        // Only the first reason yielded by the collection's iterator is shown, so which one
        // appears depends on that iteration order. An empty collection shows the "common.na" key
        // instead.
        Object firstReasonMessage = i18nKey(!lockReasons.isEmpty() ? (LockUtils.getLocalizedReasonText(lockReasons.iterator().next(), false)) : "common.na");
        setL7Description("notification.joex0.text", InventoryTypeService.toVid(job), job.getName(), firstReasonMessage);
    }
}
