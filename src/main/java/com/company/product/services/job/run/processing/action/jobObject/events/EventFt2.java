/*
 * Builds a persistent warning or error event for a job action that affects one source VM. It links
 * the job and the VM's VID. The description carries the action name, the job's VID and name, and
 * the VM name as the reason.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * FT event for a single source VM.
 */
@EventObject(uuid = "8A8380814F07F854114F085F48BF0009", id = "ft2", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class EventFt2 extends AbstractJobEvent {

    public EventFt2(final Job job, final Object actionName, final Identifiable sourceVm) {

        setJobInfo(EventJobInfo.create(job.getId()));
        // Unlike EventFt1, this event records the VM as a related entity as well as naming it in
        // the text.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        // reason is: name
        final I18nKey reason = i18nKey("notification.ft.reason", sourceVm.getName());
        setL7Title("notification.ft2.title", InventoryTypeService.toVid(job), job.getName());
        setL7Description("notification.ft2.text", actionName, InventoryTypeService.toVid(job), job.getName(), reason);
    }
}
