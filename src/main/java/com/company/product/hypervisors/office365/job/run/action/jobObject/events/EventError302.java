/*
 * Creates the error302 job event for a source object. Its description holds a caller-supplied
 * string f along with the source name, item type and job vid. The event is tied to the job by id
 * and related to both the source object and the job execution.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Event for error 302
 */
@EventObject(uuid = "4778B400A0F744688C6695E0475AFE2A", id = "error302", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR })
public class EventError302 extends AbstractJobEvent
{
	/**
	 * Ctor
	 * @param job job
	 * @param so source object
	 * @param f configuration file
	 * @param hvTypeCLientDescriptor instance of jobType descriptor
	 * @param je job execution
	 */
	public EventError302(Job job, SourceObject so, String f, JobTypeDescriptor hvTypeCLientDescriptor, JobExecution je)
	{
		// Item type from the descriptor, reused in the title and the description.
		Object sourceItemType = hvTypeCLientDescriptor.getSourceObject(false);
		setL7Title("notification.error302.title", so.getName(), sourceItemType);
		// f is the first description argument and the job vid is the last.
		setL7Description("notification.error302.text", f, so.getName(), sourceItemType, InventoryTypeService.toVid(job));
		setJobInfo(EventJobInfo.create(job.getId()));
		// Relates the event to the source object and to the job execution that was passed in.
		setRelatedVids(
			InventoryTypeService.toVid(so),
			InventoryTypeService.toVid(je));
	}
}
