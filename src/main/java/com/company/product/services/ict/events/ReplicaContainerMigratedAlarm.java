/*
 * Persistent job event for a replica whose container changed. The constructor sets the job info,
 * the related vid, the parameters of the source object, and the title and description keys, both
 * with the replica name. The vid of the new container is added afterwards through the chained
 * setter. The event framework reads the parameters through ParameterAware.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * The replica of a job object was moved to another host or cluster; the job follows it.
 */
@EventObject(
        id = "ict.replica.container.migrated",
        uuid = "161DC10F907F44DFBF1F8EB1821AD381",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class ReplicaContainerMigratedAlarm extends AbstractJobEvent implements ParameterAware {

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

    // Leaves both parameters null for a null item; rParam stays null when no type info is found.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    // Null until setTargetContainerVid is called, because the constructor does not set it.
    private String targetContainerVid;

    public ReplicaContainerMigratedAlarm(Job job, SourceObject sourceObject, String replicaName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The related vid is the source object's target vid, while the parameters below describe
        // the source object itself.
        setRelatedVids(sourceObject.getTargetVid());
        setParameters(sourceObject);
        setL7Title("notification.ict.replica.container.migrated.title", replicaName);
        setL7Description("notification.ict.replica.container.migrated.text", replicaName, job.getName());
    }

    public String getTargetContainerVid() {
        return targetContainerVid;
    }

    // Returns this, so it can be chained onto the constructor call.
    public ReplicaContainerMigratedAlarm setTargetContainerVid(String targetContainerVid) {
        this.targetContainerVid = targetContainerVid;
        return this;
    }

}
