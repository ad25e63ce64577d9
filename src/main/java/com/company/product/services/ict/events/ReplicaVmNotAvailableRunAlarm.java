/*
 * Job event about a replica VM paired with a source item, showing the replica's own condition. The
 * constructor takes the id and type from the replica VM and links the event to the job and to both
 * objects. The title is built from the job type descriptor and the source item. The description is
 * built from the replica name, the descriptor's target object and the condition.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    id = "ict20",
    isTransient = false,
    uuid = "8A9E9ED63A600413013A608CEA740005",
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class ReplicaVmNotAvailableRunAlarm extends AbstractJobEvent implements ParameterAware {

    // Replica VM id, returned as the left parameter.
    private Long objectId;
    // Type uuid of the replica VM, returned as the right parameter.
    private Long rParam;

    public ReplicaVmNotAvailableRunAlarm(
        Job job,
        VirtualMachine replicaVm,
        Identifiable sourceItem,
        JobTypeDescriptor descriptor
    ) {
        // The type is looked up with getTypeInfo on the VM, not with getTypeInfoFromInstance as
        // the source-item events do.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfo(replicaVm);
        this.objectId = replicaVm.getId();
        this.rParam = typeInfo.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // Both vids are attached, replica first then source item, so the event relates to each of
        // them.
        setRelatedVids(InventoryTypeService.toVid(replicaVm), InventoryTypeService.toVid(sourceItem));
        // The condition is read from the replica VM itself instead of being passed in by the
        // caller.
        I18nKey conditionString = EventRenderingUtils.getConditionTitle(replicaVm.getCondition());
        // Title arguments in order: descriptor name with flag true, source item name, then the
        // descriptor's source object with flag false.
        setL7Title("notification.ict20.title",
            descriptor.getName(true),
            sourceItem.getName(),
            descriptor.getSourceObject(false));
        // Description arguments in order: replica name, the descriptor's target object, then the
        // condition title.
        setL7Description("notification.ict20.text",
            replicaVm.getName(),
            descriptor.getTargetObject(false),
            conditionString);
    }

    public Long getLParam() {
        return this.objectId;
    }

    public Long getRParam() {
        return this.rParam;
    }
}
