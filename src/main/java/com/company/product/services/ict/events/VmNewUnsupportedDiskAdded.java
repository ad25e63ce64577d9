/*
 * Builds the job alarm for a new disk of a kind the job cannot protect. It matches the
 * new-disk-added alarm in argument order (vm, then disk), parameters, related vids and text
 * arguments, but keeps no mapping. Its isRemapped method has the same name as the one on the
 * added-disk alarm, but its result is a constant.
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
 * A new disk of a kind the job cannot protect appeared on a protected VM; it is recorded as skipped.
 */
@EventObject(
        id = "ict.vm.new.unsupported.disk",
        uuid = "1E81EFBD26494BFCB0EB72584AF5436E",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmNewUnsupportedDiskAdded extends AbstractJobEvent implements ParameterAware {

    // Holds the VM's id after construction.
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

    // Reads the id and the instance's type uuid. A null item leaves both null, and a missing type
    // leaves only rParam null.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    private final String diskVid;

    // job, vm, disk and descriptor are all dereferenced for their id or names, so none may be
    // null.
    public VmNewUnsupportedDiskAdded(Job job, Identifiable vm, Identifiable disk, JobTypeDescriptor descriptor) {
        setParameters(vm);
        this.diskVid = InventoryTypeService.toVid(disk);
        setJobInfo(EventJobInfo.create(job.getId()));
        // The VM vid comes first, then the disk vid that is also returned by getDiskVid.
        setRelatedVids(InventoryTypeService.toVid(vm), diskVid);
        setL7Title("notification.ict.vm.new.unsupported.disk.title", disk.getName(), vm.getName());
        // The title gets the disk name, then the VM name. The description adds
        // descriptor.getName(false) as its third argument.
        setL7Description("notification.ict.vm.new.unsupported.disk.text", disk.getName(), vm.getName(), descriptor.getName(false));
    }

    public String getDiskVid() {
        return diskVid;
    }

    /**
     * An unsupported disk is never mapped onto an existing mapping.
     */
    public boolean isRemapped() {
        // No mapping field exists here, so the result does not depend on any constructor argument.
        return false;
    }

}
