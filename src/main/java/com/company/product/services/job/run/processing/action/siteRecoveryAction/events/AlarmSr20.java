/*
 * Builds the sr20 alarm for one site recovery action of a job, which carries a reason built from
 * the no.source.objects key and, unlike the sr10, sr4, sr5 and sr7 alarms, no verdicts or custom
 * info. The constructor builds the reason key first, then sets job info, title and description.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(
        uuid = "EBA2BB4C78F244FAA0919A8A028C4E5B",
        id = "sr20",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class AlarmSr20 extends AbstractJobEvent
{
    public AlarmSr20(Job job, SiteRecoveryAction srAction, JobTypeDescriptor jobTypeDescriptor)
    {
        // Adds one to the action's position, so getPosition() 0 is shown as 1.
        int position = srAction.getPosition()
                + 1;

        // The reason is a nested key, localized on its own and passed whole as the last
        // description argument; it names the source object from getSourceObject(false).
        I18nKey reason = Lang.toKey(
            "notification.sr20.text.reason.no.source.objects",
            jobTypeDescriptor.getSourceObject(false));

        setJobInfo(EventJobInfo.create(job.getId()));

        // Unlike the text, the title lists the source object before position and action name.
        setL7Title("notification.sr20.title"
            , jobTypeDescriptor.getSourceObject(false)
            , position
            , SiteRecoveryActionUtils.getActionName(srAction.getType()));

        setL7Description("notification.sr20.text"
            , position
            , SiteRecoveryActionUtils.getActionName(srAction.getType())
            , InventoryTypeService.toVid(job)
            , job.getName()
            , reason);
    }
}
