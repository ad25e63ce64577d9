/*
 * Builds the event reporting that processing of one site recovery action item stopped on a virtual
 * machine, with the time spent. The constructor derives the item key from the action, source
 * object and VM, sets job info from the job's id and the VM's vid as related, and sets a fixed
 * title plus a text with item key, job name and elapsed time.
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
            uuid = "8A8380815311675B015311675B100004",
            id = "job.site.recovery.action.item.processing.stopped",
            isTransient = false,
            supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                    PlatformEventConstants.SEVERITY.INFO})
        public class SiteRecoveryActionItemProcessingStoppedEvent extends AbstractJobEvent
        {
            public SiteRecoveryActionItemProcessingStoppedEvent(
                Job job,
                SiteRecoveryAction siteRecoveryAction,
                SourceObject actionObject,
                VirtualMachine vm,
                int secondsSpent)
            {
                // Built from the action, the source object and the VM; it is the text's first
                // argument.
                I18nKey actionObjectKey = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

                setJobInfo(EventJobInfo.create(job.getId()));
                setRelatedVids(InventoryTypeService.toVid(vm));

                setL7Title("event.site.recovery.action.item.processing.stopped.title");
                // Multiplying by 1000L widens to long before the product, so 120 seconds become
                // 120000 milliseconds and no int overflow occurs; prettyMilliseconds here comes
                // from the utils RenderingUtils.
                setL7Description(
                    "event.site.recovery.action.item.processing.stopped.text",
                    actionObjectKey,
                    job.getName(),
                    RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
            }
        }
