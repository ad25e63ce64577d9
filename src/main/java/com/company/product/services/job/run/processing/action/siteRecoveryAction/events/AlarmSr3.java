/*
 * Builds the sr3 alarm linking a job to a source object and its replica: both vids become related
 * vids, the title names the source, and the text names the replica and the job.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
      uuid = "8A8380815354675B015311675B810001",
      isTransient = false,
      supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
              PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING},
      id = "sr3")
    public class AlarmSr3 extends AbstractJobEvent
    {
        // source, replica and job are dereferenced directly, so a null one throws here; title
        // fills the second argument of notification.sr3.title.
        public AlarmSr3(Job job, Identifiable source, Identifiable replica, Object title)
        {
            setJobInfo(EventJobInfo.create(job.getId()));
            // The source vid comes first, the replica vid second.
            setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(replica));

            setL7Title("notification.sr3.title", source.getName(), title);
            setL7Description("notification.sr3.text", replica.getName(), InventoryTypeService.toVid(job), job.getName());
        }
    }
