/*
 * Builds an error event for one source item of a job that names a transporter group and includes
 * the product support email from the branding resolver. It accepts any Identifiable as the source
 * and takes its item-type wording from the job type descriptor. The event is related only to that
 * source item.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Error
 */
@EventObject(uuid = "5225AC5CA5A711EABB370242AC130002", id = "error287", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
	PlatformEventConstants.SEVERITY.ERROR})
public class EventError287 extends AbstractJobEvent {
	/**
	 * Ctor
	 *
	 * @param job                    job
	 * @param so                     source object
	 * @param transportergroup       transporter group
	 * @param brandingResolver       branding resolver
	 * @param hvTypeCLientDescriptor instance of jobType descriptor
	 */
	public EventError287(Job job, Identifiable so, String transportergroup, BrandingResolver brandingResolver, JobTypeDescriptor hvTypeCLientDescriptor) {
		Object sourceItemType = hvTypeCLientDescriptor.getSourceObject(false);
		setL7Title("notification.error287.title", so.getName(), sourceItemType);
		// Description arguments in order: transporter group, source name, item type, support
		// email. The email is read from brandingResolver when the event is constructed.
		setL7Description("notification.error287.text", transportergroup, so.getName(), sourceItemType, brandingResolver.getProductSupportEmail());
		setJobInfo(EventJobInfo.create(job.getId()));
		// Only the source item is related; no job execution is linked.
		setRelatedVids(
			InventoryTypeService.toVid(so));
	}
}
