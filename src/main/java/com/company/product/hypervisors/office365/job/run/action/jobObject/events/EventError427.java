/*
 * Raises a persisted warning-or-error job event about a single job object, whose name is the only
 * argument to both templates; the event carries the job's id and the object's inventory vid so it
 * is linked to both.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
      uuid = "1E8C5917395C437184B9DD7A625ED660",
      id = "error427",
      isTransient = false,
      supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventError427 extends AbstractJobEvent {
  public EventError427(Job job, Identifiable jobObject) {
    setL7Title("notification.error427.title", new Object[]{jobObject.getName()});
    setL7Description("notification.error427.text", new Object[]{jobObject.getName()});
    // Only the job's id is read here, so the Job argument must be non-null, but no other field of
    // it is used.
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(jobObject));
  }
}
