/*
 * Creates the error425 job event for any Identifiable of a job. Its name is the single argument of
 * the title and description, its vid is the single related vid, and the job id is attached as job
 * info. Only the keys differ from error424.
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
 * Event for error 425
 */
@EventObject(uuid = "39C538BA7F9B409581169B8CBCF74994", id = "error425", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
	PlatformEventConstants.SEVERITY.ERROR })
public class EventError425 extends AbstractJobEvent
{
	/**
	 * Ctor
	 * @param job a job that failed
	 * @param something object with name
	 */
	public EventError425(Job job, Identifiable something)
	{
		// something is dereferenced here, so passing null throws a NullPointerException.
		setL7Title("notification.error425.title", something.getName());
		setL7Description("notification.error425.text", something.getName());
		setJobInfo(EventJobInfo.create(job.getId()));
		// Relates the event to the object itself, not to a job execution.
		setRelatedVids(
				InventoryTypeService.toVid(something));
	}
}
