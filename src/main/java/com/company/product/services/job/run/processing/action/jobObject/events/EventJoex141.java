/*
 * Builds a warning-or-error job event about a single source VM. The constructor attaches the job
 * id and relates the VM's inventory id. The title carries the job name, the VM name and the target
 * object, while the description names only the VM.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854714F07F854E11239",
        id = "joex141",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex141 extends AbstractJobEvent {
    public EventJoex141(final Job job,
                        final Identifiable sourceVm,
                        final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        // The descriptor name is requested with true and then passed through Lang.lowercase, so
        // this title does not show it exactly as the descriptor returns it.
        setL7Title("notification.joex141.title", Lang.lowercase(descriptor.getName(true)), sourceVm.getName(), descriptor.getTargetObject(false));
        setL7Description("notification.joex141.text", sourceVm.getName());
    }
}
