/*
 * Builds the job-level event raised when the Microsoft 365 application's certificate is invalid,
 * worded only with the job name.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * The job cannot refresh its Microsoft 365 objects: the certificate of the Microsoft 365 application is invalid.
 */
@EventObject(uuid = "623B37D93B9204E0A4CC24A598398109", id = "error359", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventError359 extends AbstractJobEvent {

    // Like the expired-certificate event, it relates to the job rather than to one object, because
    // every object of the job uses the same certificate.
    public EventError359(Job job) {
        setL7Title("notification.error359.title", job.getName());
        setL7Description("notification.error359.text", job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(job));
    }
}
