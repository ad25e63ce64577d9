package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * A mailbox of the job cannot be read through the Microsoft Graph REST API (not enabled for
 * REST, e.g. an on-premises or inactive mailbox).
 */
@EventObject(uuid = "AC1250E7CCAAA24568F45085E31BFA23", id = "error269", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class EventError269 extends AbstractJobEvent {

    public EventError269(Job job, Identifiable sourceItem) {
        setL7Title("notification.error269.title", sourceItem.getName());
        setL7Description("notification.error269.text", sourceItem.getName(), job.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
    }
}
