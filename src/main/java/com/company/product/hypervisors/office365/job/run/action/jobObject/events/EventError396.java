/*
 * Creates the error396 job event for a source object, with the source name and item type in the
 * title and a fixed description. It is tied to the job by id and sets no related vids.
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
 * EventError396
 */
@EventObject(uuid = "348ABE24DE4949ECBBD538BD96E9E4E5", id = "error396", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
	PlatformEventConstants.SEVERITY.ERROR })
public class EventError396 extends AbstractJobEvent
{

	/**
	 * Ctor
	 * @param job a job that failed
	 * @param so source object
	 * @param hvTypeCLientDescriptor instance of jobType descriptor
	 */
	public EventError396(Job job, SourceObject so, JobTypeDescriptor hvTypeCLientDescriptor)
	{
		setJobInfo(EventJobInfo.create(job.getId()));
		Object sourceItemType = hvTypeCLientDescriptor.getSourceObject(false);
		// The source name and the descriptor's item type are the only title arguments.
		setL7Title("notification.error396.title", so.getName(), sourceItemType);
		// The description key takes no arguments.
		setL7Description("notification.error396.text");
	}
}
