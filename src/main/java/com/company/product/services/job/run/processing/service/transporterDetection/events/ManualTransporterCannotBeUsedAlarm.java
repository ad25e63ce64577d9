/*
 * Builds a non-transient job event registered as joex27 that ties a VM and a transporter host to a
 * job. The constructor does all the work in one pass: it sets job info, links the inventory ids of
 * both objects, and sets a title and description as message keys with positional arguments.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
	uuid = "8A9E9EEE3F8FC838013F8FD37AB40002",
	id = "joex27",
	isTransient = false,
	supportedSeverities =
	{
		PlatformEventConstants.SEVERITY.DEBUG,
		PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO,
		PlatformEventConstants.SEVERITY.WARNING
	}
)
/**
 * Joex27
 */
public class ManualTransporterCannotBeUsedAlarm extends AbstractJobEvent
{

	public ManualTransporterCannotBeUsedAlarm(
		Job job, SiteRecoveryAction siteRecoveryAction,
		Identifiable transporterHost, Identifiable vm,
		JobTypeDescriptor descriptor)
	{
		// Resolved from the job and the site recovery action; it is used only as the last argument
		// of the description.
		Object sourceDescription = getSourceParentDescription(job, siteRecoveryAction);

		setJobInfo(EventJobInfo.create(job.getId()));

		// Links the event to the VM first, then to the transporter host; both ids come from
		// InventoryTypeService.toVid.
		setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(transporterHost));

		// Argument order must match the placeholders of notification.joex27.title: transporter
		// vid, transporter name, VM name, then the descriptor name obtained with false.
		setL7Title("notification.joex27.title",
			InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			vm.getName(), descriptor.getName(false));

		// The descriptor's host text sits between the transporter name and the source description,
		// so the text key's placeholders must follow this order.
		setL7Description("notification.joex27.text",
			InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			descriptor.getHost(false), sourceDescription);
	}
}
