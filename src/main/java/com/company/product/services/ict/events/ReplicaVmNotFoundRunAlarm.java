/*
 * Job event about a replica VM linked to a source item; no condition is shown. The id and type
 * come from the replica VM, and the event is tied to the job id and to both vids. The title and
 * description are built from the job type descriptor, the source item and the replica. For every
 * job type except flash boot, the description gets one extra localized sentence.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    id = "ict18",
    isTransient = false,
    uuid = "8A9E9ED63A600413013A608979570003",
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class ReplicaVmNotFoundRunAlarm extends AbstractJobEvent implements ParameterAware {

    // Replica VM id, returned as the left parameter.
    private Long objectId;
    // Type uuid of the replica VM, returned as the right parameter.
    private Long rParam;

    public ReplicaVmNotFoundRunAlarm(
        Job job,
        VirtualMachine replicaVm,
        Identifiable sourceItem,
        JobTypeDescriptor descriptor
    ) {
        this.objectId = replicaVm.getId();
        TypeInfo typeInfo = InventoryTypeService.getTypeInfo(replicaVm);
        this.rParam = typeInfo.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(replicaVm), InventoryTypeService.toVid(sourceItem));

        // job.getType() must be non-null because equals is called on it. For a FLASH_BOOT job the
        // third description argument is an empty string. For any other type, for example
        // BACKUP_COPY, it is the ict18.text.1 key filled with the descriptor name. Object is used
        // because the two branches differ in type.
        Object additionalMessage = job.getType().equals(Job.TYPE.FLASH_BOOT)
            ? ""
            : Lang.toKey("notification.ict18.text.1", descriptor.getName(false));

        // Title arguments in order: descriptor name, source item name, then the descriptor's
        // source object.
        setL7Title("notification.ict18.title",
            descriptor.getName(true),
            sourceItem.getName(),
            descriptor.getSourceObject(false));
        // Description arguments in order: replica name, the descriptor's target object, then the
        // optional extra text from additionalMessage.
        setL7Description("notification.ict18.text",
            replicaVm.getName(),
            descriptor.getTargetObject(false),
            additionalMessage);
    }

    public Long getLParam() {
        return this.objectId;
    }

    public Long getRParam() {
        return this.rParam;
    }
}
