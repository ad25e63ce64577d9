/*
 * Builds a persisted job event about one job object, limited to warning or error severity and
 * marked unique; the constructor fills localized title and description templates, then ties the
 * event to the job by id and to the object through its inventory vid.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
      uuid = "E5C74A0E27204C2DB862FC61F6CBA5FC",
      id = "error426",
      isTransient = false,
      unique = true,
      supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventError426 extends AbstractJobEvent {
  public EventError426(Job job, Identifiable jobObject, JobTypeDescriptor jobTypeDescriptor) {
    // Title arguments are, in order, the job type's name form, the object's name and the
    // source-object wording; the description swaps the first for the process wording.
    setL7Title("notification.error426.title", new Object[]{jobTypeDescriptor.getName(true), jobObject.getName(), jobTypeDescriptor.getSourceObject(false)});
    setL7Description("notification.error426.text", new Object[]{jobTypeDescriptor.getProcess(false), jobObject.getName(), jobTypeDescriptor.getSourceObject(false)});
    this.setJobInfo(EventJobInfo.create(job.getId()));
    this.setRelatedVids(InventoryTypeService.toVid(jobObject));
  }
}
