/*
 * Builds the licence-overrun event, which concerns the job as a whole, so no source item is passed
 * in.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * The Microsoft 365 users the job protects exceed the users the licence allows.
 */
@EventObject(uuid = "7A9C0CA339EDCBD80B1DBD90160D1017", id = "error322", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventError322 extends AbstractJobEvent {

    public EventError322(Job job, BrandingResolver brandingResolver) {
        setL7Title("notification.error322.title", job.getName());
        // The sales contact address is read from brandingResolver when the event is built, so it
        // follows the resolver rather than a fixed text.
        setL7Description("notification.error322.text", job.getName(), brandingResolver.getProductSalesEmail());
        setJobInfo(EventJobInfo.create(job.getId()));
        // The related vid is the job's own, since no single item is at fault.
        setRelatedVids(InventoryTypeService.toVid(job));
    }
}
