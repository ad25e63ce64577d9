/*
 * Builds a non-transient job event registered as joex25 that ties a VM, a host and a transporter
 * host to a job. The constructor sets job info, links the three inventory ids, and sets a title
 * and description as message keys plus positional arguments taken from those objects and the job
 * type descriptor.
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
	uuid = "8A9E9EEE3F8FC838013F8FC838760000",
	id = "joex25",
	isTransient = false,
	supportedSeverities =
	{
		PlatformEventConstants.SEVERITY.DEBUG,
		PlatformEventConstants.SEVERITY.ERROR,
		PlatformEventConstants.SEVERITY.INFO,
		PlatformEventConstants.SEVERITY.WARNING
	}
)
public class ManualTransporterCannotConnectToHostAlarm extends AbstractJobEvent
{

	public ManualTransporterCannotConnectToHostAlarm(
		Job job, @N SiteRecoveryAction siteRecoveryAction,
		Identifiable transporterHost, Identifiable host, Identifiable vm,
		JobTypeDescriptor descriptor)
	{
		// Worked out once from the job and site recovery action, and used only as the last
		// description argument.
		Object sourceDescription = getSourceParentDescription(job, siteRecoveryAction);

		setJobInfo(EventJobInfo.create(job.getId()));

		// Related ids are linked in the order VM, host, transporter host.
		setRelatedVids(InventoryTypeService.toVid(vm), InventoryTypeService.toVid(host),
			InventoryTypeService.toVid(transporterHost));

		// The title arguments are the transporter vid and name, the VM name, and the descriptor
		// name obtained with false.
		setL7Title("notification.joex25.title",
			InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			vm.getName(), descriptor.getName(false));

		// The host's own name comes before the descriptor's host text, then the source
		// description, matching notification.joex25.text.
		setL7Description("notification.joex25.text",
			InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
			host.getName(), descriptor.getHost(false), sourceDescription);
	}
}
