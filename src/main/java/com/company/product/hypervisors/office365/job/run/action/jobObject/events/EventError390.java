/*
 * Builds the error390 job event that reports an error count for a source object. The count appears
 * in both the title and the description, while the source name appears only in the description.
 * The event is related to the source object and the job execution.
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
 * Event
 */
@EventObject(uuid = "95800F06187F42A9B150642F8AAB2E3A", id = "error390", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR })
public class EventError390 extends AbstractJobEvent
{
	/**
	 * Ctor
	 * @param job job
	 * @param so source object
	 * @param errorCount errorcount
	 * @param hvTypeCLientDescriptor instance of jobType descriptor
	 * @param je job execution entity
	 */
	public EventError390(final Job job, final SourceObject so, final String errorCount, final JobTypeDescriptor hvTypeCLientDescriptor, final JobExecution je)
	{
		// Item type from the descriptor, used in both texts.
		final Object sourceItemType = hvTypeCLientDescriptor.getSourceObject(false);
		// Title arguments are only the error count and the item type; the source name is left for
		// the description.
		setL7Title("notification.error390.title", errorCount, sourceItemType);
		// errorCount is passed through as given, with no singular or plural choice, unlike
		// error276.
		setL7Description("notification.error390.text", errorCount, so.getName(), sourceItemType, InventoryTypeService.toVid(job));
		setJobInfo(EventJobInfo.create(job.getId()));
		// Related to both the source object and the job execution.
		setRelatedVids(
				InventoryTypeService.toVid(so),
				InventoryTypeService.toVid(je));
	}
}
