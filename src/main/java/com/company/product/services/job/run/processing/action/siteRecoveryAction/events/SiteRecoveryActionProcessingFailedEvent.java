/*
 * Builds the job event raised when a site recovery action fails. The constructor links the event
 * to the job by id and sets a fixed localized title key. It fills the description key with the
 * action's name-and-position key, the job name, the time spent rendered from seconds, and the
 * reason passed through getReason.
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
   uuid   = "8A8380815311675B015311675B670005",
   id     = "job.site.recovery.action.processing.failed",
   isTransient = false,
   supportedSeverities = {SEVERITY.ERROR, SEVERITY.WARNING, SEVERITY.INFO})
public class SiteRecoveryActionProcessingFailedEvent extends AbstractJobEvent {

   // Constructors ------------------------------------------------------------

   public SiteRecoveryActionProcessingFailedEvent(
      Job job,
      SiteRecoveryAction siteRecoveryAction,
      Object reason,
      int secondsSpent) {
      I18nKey actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

      setJobInfo(EventJobInfo.create(job.getId()));
      setL7Title("event.site.recovery.action.processing.failed.title");
      // secondsSpent * 1000L is computed in long arithmetic, so a large int count of seconds
      // cannot overflow before the conversion; for example, 90 seconds becomes 90000 milliseconds
      // for prettyMilliseconds.
      setL7Description(
         "event.site.recovery.action.processing.failed.text",
         actionNameWithPosition, job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L), getReason(reason));
   }

}
