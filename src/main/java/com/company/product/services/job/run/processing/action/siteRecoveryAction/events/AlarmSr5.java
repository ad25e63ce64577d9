/*
 * Builds the sr5 alarm for one site recovery action of a job from the job, the action, its
 * verdicts and a job type descriptor. Title and text share the action's displayed position and
 * name, and the text also gives the job's vid and name and the source object. The verdicts are
 * stored on the inherited field and serialized with a localized source object label into UTF-8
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
    uuid = "6A35D148A9A811E898D0529269FB1459"
  , id = "sr5"
  , isTransient = false
  , supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
          PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class AlarmSr5 extends AbstractSiteRecoveryMoreLinkEvent
{
    // Matches the annotation's id and must stay equal to it.
    public static final java.lang.String SR_5 = "sr5";

    public AlarmSr5(
        final Job job
      , final SiteRecoveryAction srAction
      , List<RunSiteRecoveryActionResponse.Verdict> verdicts
      , final JobTypeDescriptor jobTypeDescriptor)
    {
        // Adds one so the displayed position is one-based: getPosition() 2 shows as 3.
        final int position = srAction.getPosition() + 1;

        setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.sr5.title"
          , position
          , SiteRecoveryActionUtils.getActionName(srAction.getType()));

        setL7Description("notification.sr5.text"
          , position
          , SiteRecoveryActionUtils.getActionName(srAction.getType())
          , InventoryTypeService.toVid(job)
          , job.getName()
          , jobTypeDescriptor.getSourceObject(false));

        // Stored before the custom info is built; the same list also goes into Custom.
        this.verdicts = verdicts;

        Custom custom = new Custom(verdicts,
                Lang.getString(jobTypeDescriptor.getSourceObject(true)));

        // The serialized Custom becomes UTF-8 bytes; the label inside it comes from
        // getSourceObject(true) through Lang.getString.
        this.setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }
}
