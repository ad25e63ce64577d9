/*
 * Builds the error424 job event for any named Identifiable of a job. Only the object's name is
 * used in the title and description, and the event is related to that object. No job type
 * descriptor or job execution is involved.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 424
 */
@EventObject(uuid = "3402215BACF44F3FBB67D4DB765D98D3", id = "error424", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
	PlatformEventConstants.SEVERITY.ERROR })
public class EventError424 extends AbstractJobEvent
{
	/**
	 * Ctor
	 * @param job a job that failed
	 * @param something object with name
	 */
	public EventError424(Job job, Identifiable something)
	{
		// The same name is the single argument of both the title and the description.
		setL7Title("notification.error424.title", something.getName());
		setL7Description("notification.error424.text", something.getName());
		setJobInfo(EventJobInfo.create(job.getId()));
		// The named object is the only related vid.
		setRelatedVids(
				InventoryTypeService.toVid(something));
	}
}
