/*
 * Job event that reports that no VMware transporters are available for a job. Its localized title
 * takes a description worked out from the job and the site recovery action, its text key takes no
 * arguments, and it carries the job's id. The annotation declares it non-transient and allows
 * debug, info, warning and error severities.
 */
package com.company.product.hypervisors.vmware.job.run.action.transporter.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
      uuid = "2C90509E6198F7FC016198F7FC8B0000", id = "joex50", isTransient = false,
      supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.WARNING})
public class NoVmwareTransportersAvailableAlarm extends AbstractJobEvent {

   public NoVmwareTransportersAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction) {
      // The inherited helper derives this value from both the job and the action, and it becomes
      // the only argument of the localized title.
      Object sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
      setL7Title("notification.joex50.title", sourceParentDescription);
      setL7Description("notification.joex50.text");
      setJobInfo(EventJobInfo.create(job.getId()));
   }

}
