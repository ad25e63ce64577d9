/*
 * Builds the sr7 alarm for one site recovery action of a job, filling job info from the job's id,
 * then a title and a text that both carry the action's displayed position and name. The text
 * further names the job by vid and name and adds the source object. Finally the verdicts are
 * stored on the inherited field and serialized, with a localized source object label, into UTF-8
 * custom info.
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
    uuid = "8A85A9D0A9AA11E898D0529269FB1459"
  , id = "sr7"
  , isTransient = false
  , supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
          PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class AlarmSr7 extends AbstractSiteRecoveryMoreLinkEvent
{
    // Equal to the annotation's id, so change both together.
    public static final java.lang.String SR_7 = "sr7";

    public AlarmSr7(
        final Job job
      , final SiteRecoveryAction srAction
      , List<RunSiteRecoveryActionResponse.Verdict> verdicts
      , final JobTypeDescriptor jobTypeDescriptor)
    {
        // The displayed position is one-based: getPosition() 0 becomes 1 in title and text.
        final int position = srAction.getPosition() + 1;

        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.sr7.title"
          , position
          , SiteRecoveryActionUtils.getActionName(srAction.getType()));

        // Arguments are positional, so their order decides which value fills which slot of
        // notification.sr7.text.
        setL7Description("notification.sr7.text"
          , position
          , SiteRecoveryActionUtils.getActionName(srAction.getType())
          , InventoryTypeService.toVid(job)
          , job.getName()
          , jobTypeDescriptor.getSourceObject(false));

        this.verdicts = verdicts;

        // Unlike the text, which uses getSourceObject(false), Custom gets the
        // getSourceObject(true) value resolved to a string by Lang.getString.
        Custom custom = new Custom(verdicts,
                Lang.getString(jobTypeDescriptor.getSourceObject(true)));

        // Custom info is the serialized Custom encoded as UTF-8, so it must be decoded with the
        // same charset.
        this.setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }
}
