/*
 * Builds a job event, with supported severities warning and error, that reports a count for one
 * source object of a job. The constructor fills localized title and description keys, the job id
 * info and the related vids. It picks one of two wording keys based on the count.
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

@EventObject(uuid = "9CDDF2ADC8B2477C8B2AA1F99FB554B5", id = "error276", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
		PlatformEventConstants.SEVERITY.ERROR })
public class EventError276 extends AbstractJobEvent
{
	/**
	 * Ctor
	 * @param job job
	 * @param so source object
	 * @param count count
	 * @param hvTypeCLientDescriptor instance of JobTypeDescriptor
	 * @param je job execution
	 */
	public EventError276(Job job, SourceObject so, String count, JobTypeDescriptor hvTypeCLientDescriptor, JobExecution je)
	{
		// The value from getSourceObject(false) is passed into both the title and the description
		// as the item-type argument.
		Object sourceItemType = hvTypeCLientDescriptor.getSourceObject(false);
		setL7Title("notification.error276.title", so.getName(), sourceItemType);
		// The count is compared as a string: exactly "1" picks text.1, and anything else, such as
		// "3" or "01", picks text.2. The job vid is the last argument.
		setL7Description("notification.error276.text", count, "1".equals(count) ? i18nKey("notification.error276.text.1") : i18nKey("notification.error276.text.2"), so.getName(), sourceItemType, InventoryTypeService.toVid(job));
		setJobInfo(EventJobInfo.create(job.getId()));
		// Related vids are the source object and the job execution, in that order.
		setRelatedVids(
			InventoryTypeService.toVid(so),
			InventoryTypeService.toVid(je));
	}
}
