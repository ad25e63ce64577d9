/*
 * Builds the job event error132 for a source VM and a related item di. The description key is
 * mt905 when the source VM is a VirtualMachine that MultiTenantUtils reports as assigned, and
 * error132 otherwise. The arguments are the same in both cases. Unlike error131, the check looks
 * at the source VM, not at di.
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

@EventObject(uuid = "2C90943453F57D950153F57D954B0000", id = "error132", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError132 extends AbstractJobEvent {

    public EventError132(final Job job, Identifiable sourceVm, Identifiable di, JobTypeDescriptor descriptor) {
        // The && short-circuits, so the cast and the assignment check run only when sourceVm is a
        // VirtualMachine. Any other Identifiable gives false.
        boolean isAssignItem = sourceVm instanceof VirtualMachine && MultiTenantUtils.isAssignedVirtualMachine((VirtualMachine)sourceVm);

        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
        // hostType is the display name of di's inventory type and becomes the third description
        // argument.
        Object hostType = typeInfo.getDisplayName();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(di));
        setL7Title("notification.error132.title", descriptor.getName(true), sourceVm.getName());
        setL7Description(isAssignItem ? "notification.mt905.text" : "notification.error132.text", InventoryTypeService.toVid(di), di.getName(), hostType);
    }
}
