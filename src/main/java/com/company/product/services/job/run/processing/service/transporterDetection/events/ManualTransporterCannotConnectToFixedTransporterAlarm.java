/*
 * Builds a non-transient job event registered as joex26 that ties a VM, a manually chosen
 * transporter host and a second, fixed transporter host to a job. The constructor sets job info,
 * links all three inventory ids, and sets a title and description as message keys whose positional
 * arguments name the objects involved.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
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
	uuid = "8A9E9EEE3F8FC838013F8FCE94DC0001",
	id = "joex26",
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
 * Joex26
 */
public class ManualTransporterCannotConnectToFixedTransporterAlarm extends AbstractJobEvent
{

	public ManualTransporterCannotConnectToFixedTransporterAlarm(
		Job job, @N SiteRecoveryAction siteRecoveryAction,
		Identifiable transporterHost, Identifiable fixedTHost,
		Identifiable vm, JobTypeDescriptor descriptor)
	{
		// The site recovery action is passed through as given; the resulting description is used
		// only as the last description argument.
		Object sourceDescription = getSourceParentDescription(job, siteRecoveryAction);

		setJobInfo(EventJobInfo.create(job.getId()));

		// Three related ids are linked here, in the order VM, transporter host, fixed transporter
		// host.
		setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(transporterHost),
			InventoryTypeService.toVid(fixedTHost));

		// The title names the transporter by vid and name, then the VM, then the descriptor's
		// source object and name, each obtained with false.
		setL7Title("notification.joex26.title",
			InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			vm.getName(), descriptor.getSourceObject(false),
			descriptor.getName(false));
		// The description names both transporters, each as a vid followed by its name, and ends
		// with the source description, matching the placeholder order of notification.joex26.text.
		setL7Description("notification.joex26.text",
			InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			InventoryTypeService.toVid(fixedTHost), fixedTHost.getName(), sourceDescription);
	}
}
