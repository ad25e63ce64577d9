/*
 * Builds the job event error134 for a source VM and a related item di, with the same structure as
 * error132. The description key becomes mt908 when the source VM is an assigned VirtualMachine,
 * and error134 otherwise. Both keys receive di's toVid value, di's name and the display name of
 * di's inventory type.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C90509E56262A7C0156262A7CAE0000", id = "error134", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError134 extends AbstractJobEvent {

    public EventError134(final Job job, Identifiable sourceVm, Identifiable di, JobTypeDescriptor descriptor) {
        // Short-circuit evaluation keeps the cast from running for a source that is not a
        // VirtualMachine; such a source counts as not assigned.
        boolean isAssignItem = sourceVm instanceof VirtualMachine && MultiTenantUtils.isAssignedVirtualMachine((VirtualMachine)sourceVm);

        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
        Object hostType = typeInfo.getDisplayName();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(di));
        // The title names only the job type and the source VM; the details about di appear in the
        // description.
        setL7Title("notification.error134.title", descriptor.getName(true), sourceVm.getName());
        setL7Description(isAssignItem ? "notification.mt908.text" : "notification.error134.text", InventoryTypeService.toVid(di), di.getName(), hostType);
    }
}
