/*
 * Builds the job alarm for a protected item that moved out of the job's source containers. The
 * item, the container and the container's type may each be null; only job and descriptor are
 * dereferenced without a check. The container type is handed in by the caller rather than looked
 * up from the container, and it shows up only as a type name in the description.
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
 * A protected item moved out of the source containers of the job.
 */
@EventObject(
        id = "ict.moved.out.of.slu",
        uuid = "A00FA1CC336E41B5A21CEBEBBB61F1FB",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmMovedOutOfSluAlarm extends AbstractJobEvent implements ParameterAware {

    // Stays null when the item argument is null.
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

    // Resolves the type from the item instance. A null item skips both assignments, and a null
    // type keeps rParam null.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    public VmMovedOutOfSluAlarm(Job job, Identifiable item, Identifiable lu, TypeInfo luType,
                                JobTypeDescriptor descriptor) {
        // A null item leaves both parameters null, and construction carries on.
        setParameters(item);
        setJobInfo(EventJobInfo.create(job.getId()));
        // With a null item, no related vid is set at all instead of calling toVid with null.
        if (item != null) {
            setRelatedVids(InventoryTypeService.toVid(item));
        }
        // Each missing value becomes an empty string so the texts still get all their arguments.
        // Example: item "vm01", container null, type "Folder" gives the description arguments
        // ("vm01", "", "Folder").
        setL7Title("notification.ict.moved.out.of.slu.title", item == null ? "" : item.getName(), descriptor.getName(false));
        setL7Description("notification.ict.moved.out.of.slu.text", item == null ? "" : item.getName(),
                lu == null ? "" : lu.getName(), luType == null ? "" : luType.getTypeName());
    }

}
