/*
 * Builds a non-transient job event registered as joex3 that links a single transporter host to a
 * job. The title names only the transporter, while the description adds the source parent's
 * description and type name, both worked out from the job and the site recovery action before
 * anything is set on the event.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
	id = "joex3", 
	uuid = "8A9E9ECB39C3E49D0139C3F1B9700002", 
	isTransient = false,
	supportedSeverities = 
		{
			PlatformEventConstants.SEVERITY.DEBUG,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING
		}
)
public class ManualTransporterNotAvailableAlarm extends AbstractJobEvent
{
	public ManualTransporterNotAvailableAlarm(Job job, 
		@N SiteRecoveryAction siteRecoveryAction, Identifiable transporterHost)
	{
		Object sourceParentDescription = getSourceParentDescription(job, 
			siteRecoveryAction);
		// The type name is looked up alongside the description so the text can state what kind of
		// source parent is meant; it is passed as the last description argument.
		Object sourceParentTypeName = getSourceParentTypeName(job, 
			siteRecoveryAction);
		setJobInfo(EventJobInfo.create(job.getId()));
		// Only the transporter host is linked; no VM or host id is attached to this event.
		setRelatedVids(InventoryTypeService.toVid(transporterHost));
		
		setL7Title("notification.joex3.title", InventoryTypeService.toVid(transporterHost), 
			transporterHost.getName());
		// Argument order for notification.joex3.text: transporter vid, transporter name, source
		// parent description, source parent type name.
		setL7Description("notification.joex3.text", InventoryTypeService.toVid(transporterHost), 
			transporterHost.getName(), sourceParentDescription, 
			sourceParentTypeName);
	}
}
