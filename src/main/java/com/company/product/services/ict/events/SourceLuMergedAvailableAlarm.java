/*
 * Builds the job alarm for a source container that was merged into another one. The constructor
 * takes the old and the new container. It keys the numeric parameters on the new one, lists both
 * vids as related, and fills the title with the old and new names. The description adds the job
 * name to those two.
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

/**
 * A source container of the job was merged into another one, which now stands for it.
 */
@EventObject(
        id = "ict.source.lu.merged",
        uuid = "B559F2EF9FE64451AD3E18D839E2A319",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class SourceLuMergedAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    // Receives the new container's id, not the old one's.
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

    // Reads the id from the item and resolves the type uuid from the instance. A null type keeps
    // rParam null but still records the id.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    public SourceLuMergedAvailableAlarm(Job job, Identifiable oldLu, Identifiable newLu) {
        // The parameters describe newLu rather than oldLu, so the alarm's item id and type uuid
        // point at the container that takes the old one's place.
        setParameters(newLu);
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both vids are related, old first and then new. oldLu and newLu must be non-null because
        // their names are read in the next two calls.
        setRelatedVids(InventoryTypeService.toVid(oldLu), InventoryTypeService.toVid(newLu));
        setL7Title("notification.ict.source.lu.merged.title", oldLu.getName(), newLu.getName());
        setL7Description("notification.ict.source.lu.merged.text", oldLu.getName(), newLu.getName(), job.getName());
    }

}
