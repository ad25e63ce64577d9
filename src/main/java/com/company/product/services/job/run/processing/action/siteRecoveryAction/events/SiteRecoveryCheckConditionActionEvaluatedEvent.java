/*
 * Builds the job event that reports how a check-condition step of a site recovery action
 * evaluated. The boolean result, the configured action type and an optional target action are
 * turned into description arguments. The event is then tied to the job and given fixed title and
 * description keys.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails.ACTION_TYPE;

@EventObject(
   uuid   = "8A8380815311675B015311675B815401",
   id     = "job.site.recovery.check.condition.action.evaluated",
   isTransient = false,
   supportedSeverities = {SEVERITY.ERROR, SEVERITY.WARNING, SEVERITY.INFO})
public class SiteRecoveryCheckConditionActionEvaluatedEvent extends AbstractJobEvent {

   // Constructors ------------------------------------------------------------

   public SiteRecoveryCheckConditionActionEvaluatedEvent(
      Job job,
      boolean result,
      ACTION_TYPE actionType,
      SiteRecoveryAction action,
      @N SiteRecoveryAction targetAction) {
      String resultStr         = String.valueOf(result);
      // targetAction is optional. When it is null, an empty string is passed instead, so the
      // nested key below still gets its argument.
      Object targetActionStr   = targetAction != null ? SiteRecoveryActionUtils.getActionNameWithPosition(targetAction) : "";
      // The nested key is chosen by the lowercased enum name of actionType; a constant ABC, for
      // example, selects the key ending in action.type.abc. actionType must not be null, since
      // toString is called on it.
      Object actionStr         = i18nKey("site.recovery.action.check.condition.action.type." + actionType.toString().toLowerCase(), targetActionStr);

      setJobInfo(EventJobInfo.create(job.getId()));
      setL7Title("event.site.recovery.action.item.processing.check.condition.evaluated.title");
      setL7Description(
         "event.site.recovery.action.item.processing.check.condition.evaluated.text",
         SiteRecoveryActionUtils.getActionNameWithPosition(action), resultStr, actionStr, job.getName());
   }

}
