/*
 * Builds a persistent job event reporting that a volume was added to a machine in a job. The
 * constructor takes two numeric parameters from the machine and links the event to the job and to
 * both inventory items. It also sets a localized title and description from the volume, machine
 * and job type names. The ParameterAware getters return the machine id and type UUID captured at
 * construction.
 */
package com.company.product.hypervisors.physical.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * A new volume appeared on a protected physical machine and is added to its job object.
 */
@EventObject(
        id = "ict.physical.new.volume.added",
        uuid = "4F2AD80104294FD59DF7B9F0132C975D",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmNewVolumeAddedAlarm extends AbstractJobEvent implements ParameterAware {

    // Inventory vid of the added volume, computed once in the constructor and also passed as one
    // of the event's related vids.
    private final String volumeVid;
    // Left parameter is the machine's id; the right parameter is the machine's type UUID.
    private Long lParam;
    private Long rParam;

    // Job, machine, volume and descriptor are all dereferenced here (getId, getName), so none may
    // be null.
    public VmNewVolumeAddedAlarm(Job job, Identifiable machine, Identifiable volume, JobTypeDescriptor descriptor) {
        TypeInfo machineType = InventoryTypeService.getTypeInfoFromInstance(machine);
        this.lParam = machine.getId();
        // Stays null when the inventory type service has no type info for the machine, so the
        // event is still built for an unregistered class.
        this.rParam = machineType == null ? null : machineType.getTypeUuid();
        this.volumeVid = InventoryTypeService.toVid(volume);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(machine), volumeVid);
        setL7Title("notification.ict.physical.new.volume.added.title", volume.getName(), machine.getName());
        // The description takes a third argument, the job type's name, which the title does not
        // use.
        setL7Description("notification.ict.physical.new.volume.added.text", volume.getName(), machine.getName(),
                descriptor.getName(false));
    }

    public String getVolumeVid() {
        return volumeVid;
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
