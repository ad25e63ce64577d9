/*
 * Builds the job alarm for a new disk found on a protected VM that is not added to its job object.
 * The VM is the parameter item, both the VM and the disk are related vids, and the disk's vid is
 * kept for getDiskVid. It holds no component mapping and has no isRemapped method.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * A new disk appeared on a protected VM but is not added to its job object (the disk kind is excluded); it is recorded as skipped.
 */
@EventObject(
        id = "ict.vm.new.disk.not.added",
        uuid = "79B6E43DA93549CEA358DB35E9FCFE89",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmNewDiskNotAddedAlarm extends AbstractJobEvent implements ParameterAware {

    // Receives the VM's id, not the disk's.
    private Long lParam;
    private Long rParam;

    // The left parameter is the item id and the right one is the uuid of its type.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    // Copies the id and looks up the type from the instance. Either may end up null: both when the
    // item is null, only the uuid when the type is not found.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    private final String diskVid;

    // The argument order is disk, then vm, the reverse of VmNewDiskAddedAlarm. Swapping the two
    // would still compile because both are Identifiable, but the disk's id would go into the
    // parameters and the names would swap in the texts.
    public VmNewDiskNotAddedAlarm(Job job, Identifiable disk, Identifiable vm, JobTypeDescriptor descriptor) {
        setParameters(vm);
        this.diskVid = InventoryTypeService.toVid(disk);
        setJobInfo(EventJobInfo.create(job.getId()));
        // The related vids list the VM first, then the disk, even though the disk comes first
        // among the arguments.
        setRelatedVids(InventoryTypeService.toVid(vm), diskVid);
        setL7Title("notification.ict.vm.new.disk.not.added.title", disk.getName(), vm.getName());
        // The description arguments are the disk name, the VM name and descriptor.getName(false).
        setL7Description("notification.ict.vm.new.disk.not.added.text", disk.getName(), vm.getName(), descriptor.getName(false));
    }

    public String getDiskVid() {
        return diskVid;
    }

}
