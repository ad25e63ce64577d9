/*
 * Builds the job-level event raised when the Microsoft 365 application's certificate has expired;
 * title and description both take only the job name.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * The job cannot refresh its Microsoft 365 objects: the certificate of the Microsoft 365 application has expired.
 */
@EventObject(uuid = "D6EA0FABB442C73C4559D8926AABE9C2", id = "error357", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventError357 extends AbstractJobEvent {

    // Needs only the job: the failure lies in credentials the whole job shares, so the job is both
    // the linked job and the related vid.
    public EventError357(Job job) {
        setL7Title("notification.error357.title", job.getName());
        setL7Description("notification.error357.text", job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(job));
    }
}
