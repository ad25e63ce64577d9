/*
 * Builds the job event raised when a site recovery action is stopped, recording how long it ran.
 * The job id is attached and a fixed title key is set. The description key then receives the
 * action's name-and-position key, the job name and the elapsed time as text.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.utils.RenderingUtils;

@EventObject(
   uuid   = "8A8380815311675B015311675B670001",
   id     = "job.site.recovery.action.processing.stopped",
   isTransient = false,
   supportedSeverities = {SEVERITY.ERROR, SEVERITY.WARNING, SEVERITY.INFO})
public class SiteRecoveryActionProcessingStoppedEvent extends AbstractJobEvent {

   // Constructors ------------------------------------------------------------

   public SiteRecoveryActionProcessingStoppedEvent(
      Job job,
      SiteRecoveryAction siteRecoveryAction,
      int secondsSpent) {
      I18nKey actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

      setJobInfo(EventJobInfo.create(job.getId()));
      setL7Title("event.site.recovery.action.processing.stopped.title");
      // The duration arrives in whole seconds and is multiplied by 1000L in long arithmetic,
      // because prettyMilliseconds takes milliseconds; 3600 seconds, for instance, is passed as
      // 3600000.
      setL7Description(
         "event.site.recovery.action.processing.stopped.text",
         actionNameWithPosition, job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
   }

}
