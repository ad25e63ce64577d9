/*
 * Builds the job event error100, which links a source VM with a backup repository. The title names
 * the job type, the VM and the source object text. The description identifies the repository by
 * its toVid value, name and path. It then adds one of two reasons, chosen by the caller's flag.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F0CC378014F0CF3E738000C", id = "error100", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError100 extends AbstractJobEvent {

    public EventError100(final Job job, final Identifiable sourceVm, final BackupRepository repository, final JobTypeDescriptor descriptor, final boolean errorFromUnsupportedDc) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repository));
        setL7Title("notification.error100.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // When errorFromUnsupportedDc is true the reason is the reason1 key, otherwise the reason2
        // key. The reason is passed as a Lang.toKey value, after the repository's path.
        setL7Description("notification.error100.text", InventoryTypeService.toVid(repository), repository.getName(), repository.getPath(), (errorFromUnsupportedDc ? Lang.toKey("notification.error100.reason1.text") : Lang.toKey("notification.error100.reason2.text")));
    }
}
