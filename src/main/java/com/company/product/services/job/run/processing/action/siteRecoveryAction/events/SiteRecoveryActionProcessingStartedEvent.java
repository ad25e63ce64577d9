/*
 * Builds the job event raised when a site recovery action starts processing. The job id is
 * attached as job info and a fixed title key is set. The description key then receives the
 * action's name-and-position key followed by the job name.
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

@EventObject(
   uuid   = "8A8380815311675B015311675B670000",
   id     = "job.site.recovery.action.processing.started",
   isTransient = false,
   supportedSeverities = {SEVERITY.ERROR, SEVERITY.WARNING, SEVERITY.INFO})
public class SiteRecoveryActionProcessingStartedEvent extends AbstractJobEvent {

   // Constructors ------------------------------------------------------------

   public SiteRecoveryActionProcessingStartedEvent(
      Job job,
      SiteRecoveryAction siteRecoveryAction) {
      // The started, skipped, stopped, succeeded and failed events all make this same label call,
      // so an action is named the same way in each of them.
      I18nKey actionNameWithPosition = SiteRecoveryActionUtils.getActionNameWithPosition(siteRecoveryAction);

      setJobInfo(EventJobInfo.create(job.getId()));
      setL7Title("event.site.recovery.action.processing.started.title");
      setL7Description(
         "event.site.recovery.action.processing.started.text",
         actionNameWithPosition, job.getName());
   }

}
