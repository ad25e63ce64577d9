/*
 * Builds the job alarm for a network adapter that appeared on a protected VM. Like the new-disk
 * alarm, it stores the adapter's vid and an optional existing mapping, and isRemapped is true
 * exactly when that mapping was given. It takes no job type descriptor, so both texts use only the
 * adapter and VM names. The VM supplies the parameters.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;

/**
 * A new network adapter appeared on a protected VM. When it replaces an adapter whose mapping still exists, that mapping is reused (remapped).
 */
@EventObject(
        id = "ict.vm.new.nic.added",
        uuid = "5F672A3CE67343E78D273E3BDD2E0125",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmNewNicAddedAlarm extends AbstractJobEvent implements ParameterAware {

    // Holds the VM's id; the adapter is identified by nicVid.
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

    // Turns one item into an id and a type uuid. A null item skips both, and a type lookup that
    // returns null leaves only the uuid null.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    private final String nicVid;
    // Optional, as marked by @N. Whether it is null decides isRemapped.
    private final ComponentMapping existingMapping;

    // existingMapping may be null. job, vm and nic are dereferenced for their id or names, so they
    // may not be null.
    public VmNewNicAddedAlarm(Job job, Identifiable vm, Identifiable nic, @N ComponentMapping existingMapping) {
        setParameters(vm);
        this.nicVid = InventoryTypeService.toVid(nic);
        this.existingMapping = existingMapping;
        setJobInfo(EventJobInfo.create(job.getId()));
        // The related vids are the VM first, then the adapter.
        setRelatedVids(InventoryTypeService.toVid(vm), nicVid);
        setL7Title("notification.ict.vm.new.nic.added.title", nic.getName(), vm.getName());
        // Unlike the disk alarms, the description ends with the VM name and has no job type name.
        setL7Description("notification.ict.vm.new.nic.added.text", nic.getName(), vm.getName());
    }

    public String getNicVid() {
        return nicVid;
    }

    public ComponentMapping getExistingMapping() {
        return existingMapping;
    }

    // Example: passing a mapping to the constructor makes this true; passing null makes it false.
    public boolean isRemapped() {
        return existingMapping != null;
    }

}
