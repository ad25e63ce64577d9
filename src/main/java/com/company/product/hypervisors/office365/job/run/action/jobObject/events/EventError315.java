/*
 * Builds the error315 job event for any Identifiable source item. The title combines the
 * descriptor's name, the source name and the item type, while the description is a fixed key with
 * no arguments. Only the source item is listed as related.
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

/**
 * Error 315
 */
@EventObject(uuid = "5F27F7C5A3BD475096FC6422DD7D0A4F", id = "error315", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR })
public class EventError315 extends AbstractJobEvent
{

	/**
	 * Ctor
	 * @param job job
	 * @param so source object
	 * @param hvTypeCLientDescriptor instance of jobType descriptor
	 */
	public EventError315(Job job, Identifiable so, JobTypeDescriptor hvTypeCLientDescriptor)
	{
		Object sourceItemType = hvTypeCLientDescriptor.getSourceObject(false);
		// getName(true) on the descriptor is the first title argument, ahead of the source name
		// and item type.
		setL7Title("notification.error315.title", hvTypeCLientDescriptor.getName(true), so.getName(), sourceItemType);
		// With no arguments, the description text is the same for every source item.
		setL7Description("notification.error315.text");
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(
			InventoryTypeService.toVid(so));
	}
}
