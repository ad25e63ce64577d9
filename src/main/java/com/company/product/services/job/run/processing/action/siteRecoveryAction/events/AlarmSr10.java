/*
 * Builds the sr10 alarm for one site recovery action of a job, setting job info, title and
 * description from the job, the action and a job type descriptor. The verdicts are kept on the
 * inherited verdicts field and also serialized, with a localized source object label, into UTF-8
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
      uuid = "6F6B75707AD84604BA8044C9DE2FBBBA",
      id = "sr10",
      isTransient = false,
      supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
              PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
    public class AlarmSr10 extends AbstractSiteRecoveryMoreLinkEvent
    {
        // Holds the same string as the annotation's id, so the two must change together.
        public static final java.lang.String SR_10 = "sr10";

        public AlarmSr10(
            Job job,
            SiteRecoveryAction srAction,
            List<RunSiteRecoveryActionResponse.Verdict> verdicts,
            JobTypeDescriptor jobTypeDescriptor)
        {
            // Adds one to the action's position for display, so an action whose getPosition()
            // returns 0 appears as 1 in both title and text.
            int position = srAction.getPosition()
                    + 1;

            setJobInfo(EventJobInfo.create(job.getId()));

            setL7Title("notification.sr10.title"
                , position
                , SiteRecoveryActionUtils.getActionName(srAction.getType()));

            setL7Description("notification.sr10.text"
                , position
                , SiteRecoveryActionUtils.getActionName(srAction.getType())
                , InventoryTypeService.toVid(job)
                , job.getName()
                , jobTypeDescriptor.getSourceObject(false));

            this.verdicts = verdicts;

            // Custom pairs the verdicts with the source object from getSourceObject(true), turned
            // into a string by Lang.getString, while title and text pass the
            // getSourceObject(false) value as is.
            Custom custom = new AbstractSiteRecoveryMoreLinkEvent.Custom(
                verdicts,
                Lang.getString(jobTypeDescriptor.getSourceObject(true)));

            // Readers of the custom info must decode it as UTF-8 to get the serialized Custom
            // back.
            this.setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
        }
    }
