/*
 * Defines a persistent job event with warning or error severity for a failed activity on a source
 * VM; the constructor builds the localized title from the activity and VM names, puts the reason
 * in the description, and links the event to the job and the VM's vid.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "C5C86966120747B4AAEAC93F20B082C2",
             id = "pvma2",
             isTransient = false,
             supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING,
                                     PlatformEventConstants.SEVERITY.ERROR })
public class EventErrorPvma2 extends AbstractJobEvent {

    // The reason object is passed to the description unchanged, and activityName appears in both
    // the title and the description.
    public EventErrorPvma2(Job job, Identifiable sourceVm, Object reason, String activityName) {
        setL7Title("notification.error.pvma2.title",
                   activityName,
                   sourceVm.getName());
        setL7Description("notification.error.pvma2.text",
                         activityName,
                         reason);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
