/*
 * Builds the job alarm, marked unique, for a source item that has no mapped components, so a run
 * has nothing to copy. The source item gives the parameters, the only related vid and its name in
 * both texts. The descriptor adds the job type name to the title and its source-object wording to
 * the description.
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
 * A source object has none of its components mapped, so its run has nothing to copy and fails.
 */
@EventObject(
        id = "ict.no.mapped.disks",
        uuid = "E1985EE7213D462890D0A10753F80614",
        isTransient = false,
        unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmNoMappedDisksRunAlarm extends AbstractJobEvent implements ParameterAware {

    // Holds the source item's id once the constructor has run.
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

    // Takes the id from the item and the uuid from its resolved type. A null item leaves both
    // unset, and a null type leaves only the uuid unset.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    // job, sourceItem and descriptor are each dereferenced, so none may be null.
    public VmNoMappedDisksRunAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor descriptor) {
        setParameters(sourceItem);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        // The title takes descriptor.getName(true), then the item name. The description takes the
        // item name, then descriptor.getSourceObject(false).
        setL7Title("notification.ict.no.mapped.disks.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.ict.no.mapped.disks.text", sourceItem.getName(), descriptor.getSourceObject(false));
    }

}
