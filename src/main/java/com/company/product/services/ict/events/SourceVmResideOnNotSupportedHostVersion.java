/*
 * Job event about an inventory item, keeping its id and type uuid for the ParameterAware getters
 * and tying the event to the job id and the item's vid. The title and description both show the
 * item name and its human display name. The description also adds the job name. No job type
 * descriptor is used.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(unique = true,
    id = "ict36",
    isTransient = false,
    uuid = "8A9E9ED13A5466D0013A550400E52021",
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
})
public class SourceVmResideOnNotSupportedHostVersion extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    private Long rParam;


    public SourceVmResideOnNotSupportedHostVersion(Job job, Identifiable sourceLu) {
        // Despite its name, hostType holds the type info of sourceLu itself, so rParam is that
        // item's type uuid.
        TypeInfo hostType = InventoryTypeService.getTypeInfoFromInstance(sourceLu);
        this.objectId = sourceLu.getId();
        this.rParam = hostType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceLu));
        // The human display name comes from InventoryTypeService.getHumanDisplayName, not from
        // hostType.
        setL7Title("notification.ict36.title",
                sourceLu.getName(),
                InventoryTypeService.getHumanDisplayName(sourceLu));
        // The description repeats the title arguments and appends job.getName().
        setL7Description("notification.ict36.text",
                sourceLu.getName(),
                InventoryTypeService.getHumanDisplayName(sourceLu),
                job.getName());
    }

    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
