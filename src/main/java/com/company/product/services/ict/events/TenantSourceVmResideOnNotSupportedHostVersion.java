/*
 * Builds a non-transient job event about one source inventory item, which the event's name
 * describes as residing on an unsupported host version. The constructor resolves the item's
 * inventory type once and stores the item id and the type UUID. It then links the event to the job
 * id and the item's vid, and fills a localized title and description. The two stored values are
 * returned unchanged through the ParameterAware getters.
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

@SuppressWarnings("EventObjectMustExtendTransientEventOrPersistentEvent")
@EventObject(
        id = "mt932",
        uuid = "8A9E9ED13A5466D0013A550H3FE52901",
        isTransient = false,
        unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class TenantSourceVmResideOnNotSupportedHostVersion extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    private Long rParam;

    // Neither argument is checked, so a null job or item fails on its first dereference.
    public TenantSourceVmResideOnNotSupportedHostVersion(Job job, Identifiable sourceLu) {
        TypeInfo sourceLuType = InventoryTypeService.getTypeInfoFromInstance(sourceLu);
        objectId = sourceLu.getId();
        rParam = sourceLuType.getTypeUuid();

        // Only the job's id goes into the event; the Job object itself is not kept.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceLu));
        // The title takes two arguments, the item name and its human display name; the description
        // below repeats both and adds the job name as a third.
        setL7Title("notification.mt932.title", 
                sourceLu.getName(), 
                InventoryTypeService.getHumanDisplayName(sourceLu));
        setL7Description("notification.mt932.text", 
                sourceLu.getName(), 
                InventoryTypeService.getHumanDisplayName(sourceLu),
                job.getName());
    }

    @Override
    public Long getLParam() {
        // Holds the id of the item passed to the constructor; no setter exists, so it cannot
        // change later.
        return objectId;
    }

    @Override
    public Long getRParam() {
        // Holds the UUID of the item's inventory type, resolved in the constructor.
        return rParam;
    }
}
