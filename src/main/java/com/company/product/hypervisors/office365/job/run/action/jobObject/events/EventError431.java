/*
 * Raises a persisted warning-or-error job event for one job object, parameterized by a
 * caller-supplied type string, and links it to the job by id and to the object through its
 * inventory vid.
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
      uuid = "2A6AC48E44A041CCB6B9E4E3505B97B1",
      id = "error431",
      isTransient = false,
      supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventError431 extends AbstractJobEvent {
  public EventError431(Job job, Identifiable jobObject, String type) {
    setL7Title("notification.error431.title", new Object[]{type, jobObject.getName()});
    // The description receives only the type string; the object's name is passed to the title
    // alone.
    setL7Description("notification.error431.text", new Object[]{type});
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(InventoryTypeService.toVid(jobObject));
  }
}
