/*
 * Builds the event for one site recovery action item whose processing failed on a virtual machine.
 * The constructor derives an item key from getActionItemNameWithPosition using the action, the
 * source object and the VM, sets job info from the job's id and the VM's vid as related, and sets
 * a fixed title plus a text with item key, job name, elapsed time and reason. Unlike the sr
 * alarms, it allows only ERROR, WARNING and INFO severities.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.RenderingUtils;

@EventObject(
      uuid = "8A8380815311675B015311675B100002",
      id = "job.site.recovery.action.item.processing.failed",
      isTransient = false,
      supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
              PlatformEventConstants.SEVERITY.INFO})
    public class SiteRecoveryActionItemProcessingFailedEvent extends AbstractJobEvent
    {
        public SiteRecoveryActionItemProcessingFailedEvent(
            Job job,
            SiteRecoveryAction siteRecoveryAction,
            SourceObject actionObject,
            VirtualMachine vm,
            String reason,
            int secondsSpent)
        {
            // Computed first because it is the text's first argument.
            I18nKey actionObjectKey = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

            setJobInfo(EventJobInfo.create(job.getId()));
            setRelatedVids(InventoryTypeService.toVid(vm));

            setL7Title("event.site.recovery.action.item.processing.failed.title");
            // secondsSpent * 1000L runs in long arithmetic, so 90 seconds become 90000
            // milliseconds and large int values cannot overflow; this RenderingUtils is the utils
            // one, not the i18n one the alarms use for serializing, and the reason passes through
            // getReason.
            setL7Description(
                "event.site.recovery.action.item.processing.failed.text",
                actionObjectKey,
                job.getName(),
                RenderingUtils.prettyMilliseconds(secondsSpent * 1000L),
                getReason(reason));
        }
    }
