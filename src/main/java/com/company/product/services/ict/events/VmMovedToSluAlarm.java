/*
 * Builds the job alarm for a protected item that entered one of the job's source containers. The
 * moved item supplies the parameters, the only related vid and the name in both texts. The target
 * container appears only in the description and may be null.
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
 * A protected item moved into a source container of the job.
 */
@EventObject(
        id = "ict.moved.to.slu",
        uuid = "DE94715FFA7947FA8B297938C91C12B0",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmMovedToSluAlarm extends AbstractJobEvent implements ParameterAware {

    // The item id, set once in the constructor via setParameters.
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

    // Reads the id and the type uuid from the same item. A null item leaves both fields null, and
    // an unresolved type leaves only rParam null.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    // job, item and descriptor must be non-null because their id or names are read directly. A
    // null newLu gives an empty container name.
    public VmMovedToSluAlarm(Job job, Identifiable item, Identifiable newLu, JobTypeDescriptor descriptor) {
        setParameters(item);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));
        // The title pairs the item name with descriptor.getName(false). The description pairs the
        // item name with the target container's name.
        setL7Title("notification.ict.moved.to.slu.title", item.getName(), descriptor.getName(false));
        setL7Description("notification.ict.moved.to.slu.text", item.getName(), newLu == null ? "" : newLu.getName());
    }

}
