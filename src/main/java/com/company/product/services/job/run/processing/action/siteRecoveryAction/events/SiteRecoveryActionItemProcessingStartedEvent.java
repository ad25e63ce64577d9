/*
 * Builds the event marking that processing of one site recovery action item has started on a
 * virtual machine. The item key, from getActionItemNameWithPosition over the action, the source
 * object and the VM, goes into the text with the job name, while the title key is fixed. The event
 * gets job info from the job's id and the VM's vid as related, and accepts ERROR, WARNING and INFO
 * severities.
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

@EventObject(
          uuid = "8A8380815311675B015311675B100001",
          id = "job.site.recovery.action.item.processing.started",
          isTransient = false,
          supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                  PlatformEventConstants.SEVERITY.INFO})
        public class SiteRecoveryActionItemProcessingStartedEvent extends AbstractJobEvent
        {
            public SiteRecoveryActionItemProcessingStartedEvent(
                Job job,
                SiteRecoveryAction siteRecoveryAction,
                SourceObject actionObject,
                VirtualMachine vm)
            {
                // Holds the item key with position; it is the first argument of the started text.
                I18nKey actionObjectKey = SiteRecoveryActionUtils.getActionItemNameWithPosition(siteRecoveryAction, actionObject, vm);

                setJobInfo(EventJobInfo.create(job.getId()));
                // Only the VM's vid is related, not the source object's.
                setRelatedVids(InventoryTypeService.toVid(vm));

                setL7Title("event.site.recovery.action.item.processing.started.title");
                setL7Description(
                    "event.site.recovery.action.item.processing.started.text",
                    actionObjectKey,
                    job.getName());
            }
        }
