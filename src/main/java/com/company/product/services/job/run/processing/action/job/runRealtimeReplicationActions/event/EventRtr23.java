/*
 * Builds a persistent job event about a replica virtual machine, with the replica's condition
 * rendered into the description. Unlike the source-item event, the numeric parameters and both
 * texts describe the replica VM. The source item only adds a second related reference, so the
 * event links both objects. All state is set in the constructor and is afterwards only read back
 * through the two parameter getters.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "C0A70FEEFEBF22EDBE560242AC120004",
        id = "error.rtr23",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtr23 extends AbstractJobEvent implements ParameterAware{
    private Long objectId;
    private Long rParam;


    public EventRtr23(Job job, VirtualMachine replicaVm, Identifiable sourceItem) {
        // The type info comes from the replica VM, so the right parameter is the replica's type
        // UUID, paired with the replica's id in the left parameter.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfo(replicaVm);
        this.objectId = replicaVm.getId();
        this.rParam = typeInfo.getTypeUuid();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(
                InventoryTypeService.toVid(replicaVm),
                InventoryTypeService.toVid(sourceItem)
        );
        // The condition is read from the replica VM itself rather than passed in by the caller.
        I18nKey conditionString = EventRenderingUtils.getConditionTitle(replicaVm.getCondition());
        setL7Title("vmware.event.real.time.replication.rtr23.title", replicaVm.getName());
        setL7Description("vmware.event.real.time.replication.rtr23.text", replicaVm.getName(), conditionString);
    }


    @Override
    public Long getLParam() {
        return this.objectId;
    }


    @Override
    public Long getRParam() {
        return this.rParam;
    }
}
