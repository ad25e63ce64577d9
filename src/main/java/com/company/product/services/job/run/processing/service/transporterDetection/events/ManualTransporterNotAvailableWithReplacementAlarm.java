/*
 * Builds a non-transient job event registered as joex4 that links a transporter host and a
 * replacement transporter host to a job. The title names only the first transporter; the
 * description also names the replacement and the source parent, whose description and type name
 * are worked out from the job and site recovery action before anything is set.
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
	id = "joex4", 
	uuid = "8A9E9ECB39C3E49D0139C3F1B9701092", 
	isTransient = false,
	supportedSeverities = 
		{
			PlatformEventConstants.SEVERITY.DEBUG,
			PlatformEventConstants.SEVERITY.ERROR,
			PlatformEventConstants.SEVERITY.INFO,
			PlatformEventConstants.SEVERITY.WARNING
		}
)
public class ManualTransporterNotAvailableWithReplacementAlarm 
	extends AbstractJobEvent
{
	public ManualTransporterNotAvailableWithReplacementAlarm(Job job, 
		@N SiteRecoveryAction siteRecoveryAction, Identifiable transporterHost,
		Identifiable replacementTransporterHost)
	{
		Object sourceParentDescription = getSourceParentDescription(job, 
			siteRecoveryAction);
		Object sourceParentTypeName = getSourceParentTypeName(job, 
			siteRecoveryAction);
		setJobInfo(EventJobInfo.create(job.getId()));
		// Both transporters are linked, the original first and the replacement second.
		setRelatedVids(InventoryTypeService.toVid(transporterHost),
			InventoryTypeService.toVid(replacementTransporterHost));
		
		setL7Title("notification.joex4.title", InventoryTypeService.toVid(transporterHost), 
			transporterHost.getName());
		// Argument order for notification.joex4.text: transporter vid and name, source parent
		// description, replacement vid and name, then source parent type name last.
		setL7Description("notification.joex4.text", InventoryTypeService.toVid(transporterHost), 
			transporterHost.getName(), sourceParentDescription, 
			InventoryTypeService.toVid(replacementTransporterHost), replacementTransporterHost.getName(),
			sourceParentTypeName);
	}
}
