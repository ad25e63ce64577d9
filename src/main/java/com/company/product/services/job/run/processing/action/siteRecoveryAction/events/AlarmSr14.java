/*
 * Builds the persistent site recovery alarm with event id sr14 for one action of a job, in the
 * same way as sr13 but with the notification.sr14 keys and its own uuid. The title takes the
 * action's position and name. The description also takes the job's vid and name and the kind of
 * source object. The verdicts are kept transiently and also serialized, with the localized source
 * object name, into UTF-8 custom info for the "more" link.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@EventObject(
    uuid = "55B8B840A69011E898D0529269FB1464"
  , id = "sr14"
  , isTransient = false
  , supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
          PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class AlarmSr14 extends AbstractSiteRecoveryMoreLinkEvent
{
    // Must stay equal to the id "sr14" in the annotation above.
    public static final java.lang.String SR_14 = "sr14";

    public AlarmSr14(
        final Job job
      , final SiteRecoveryAction srAction
      , List<RunSiteRecoveryActionResponse.Verdict> verdicts
      , final JobTypeDescriptor jobTypeDescriptor)
    {
        // Adds one to the stored position, so an action at position 2 is shown as 3.
        final int position = srAction.getPosition() + 1;

        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.sr14.title"
          , position
          , SiteRecoveryActionUtils.getActionName(srAction.getType()));

        // The placeholders of notification.sr14.text must follow this argument order: position,
        // action name, job vid, job name, source object kind.
        setL7Description("notification.sr14.text"
          , position
          , SiteRecoveryActionUtils.getActionName(srAction.getType())
          , InventoryTypeService.toVid(job)
          , job.getName()
          , jobTypeDescriptor.getSourceObject(false));

        this.verdicts = verdicts;

        // Unlike the description, which gets getSourceObject(false) as is, the custom info stores
        // the localized string of getSourceObject(true).
        Custom custom = new Custom(verdicts,
                Lang.getString(jobTypeDescriptor.getSourceObject(true)));

        this.setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }
}
