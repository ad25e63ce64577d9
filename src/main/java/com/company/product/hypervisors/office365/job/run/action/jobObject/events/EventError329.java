/*
 * Creates the error329 job event for a source object, with the source name and item type in the
 * title and a fixed description. It sets no related vids, so the event is tied to the job only
 * through its id.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Error 329
 */
@EventObject(uuid = "DFCE8907325744DABCC3D4E49E240D4B", id = "error329", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR })
public class EventError329 extends AbstractJobEvent
{

	/**
	 * Ctor
	 * @param job job
	 * @param so source object
	 * @param hvTypeCLientDescriptor instance of jobType descriptor
	 */
	public EventError329(Job job, SourceObject so, JobTypeDescriptor hvTypeCLientDescriptor)
	{
		setJobInfo(EventJobInfo.create(job.getId()));
		// so is dereferenced in the title below, so passing null throws a NullPointerException.
		Object sourceItemType = hvTypeCLientDescriptor.getSourceObject(false);
		setL7Title("notification.error329.title", so.getName(), sourceItemType);
		// The description key takes no arguments, so the source object appears only by name in the
		// title.
		setL7Description("notification.error329.text");
	}
}
