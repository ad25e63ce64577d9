/*
 * Builds the job alarm, marked unique, for a source object whose item is no longer found in the
 * inventory. Unlike its sibling alarms, the constructor works from a SourceObject rather than an
 * inventory item. The related vid is the vid stored on the source object itself. A job type
 * descriptor supplies the job type name for the title and its source-object wording for the
 * description.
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
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * The source of a job object is no longer in the inventory, so the object cannot run.
 */
@EventObject(
        id = "ict.source.item.not.found",
        uuid = "6227002338A04B06BA6347DBDA83F6AF",
        isTransient = false,
        unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class SourceItemNotFoundRunAlarm extends AbstractJobEvent implements ParameterAware {

    // Item id slot of the parameter pair, filled only through setParameters.
    private Long lParam;
    private Long rParam;

    // The left parameter is the item id and the right one is the uuid of its type.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        // Returns the type uuid slot, which is null unless setParameters resolved a type.
        return rParam;
    }

    // Takes the id straight from the item and resolves the type from the instance. A null item or
    // an unresolved type leaves the matching slot null.
    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    // job, sourceObject and descriptor are all dereferenced, so none may be null. No inventory
    // item is passed or looked up; the vid stored on the source object is used as is.
    public SourceItemNotFoundRunAlarm(Job job, SourceObject sourceObject, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(sourceObject.getSourceVid());
        // getName(true) supplies the job type name for the title. The description takes the object
        // name, its stored vid and descriptor.getSourceObject(false), in that order.
        setL7Title("notification.ict.source.item.not.found.title", descriptor.getName(true), sourceObject.getName());
        setL7Description("notification.ict.source.item.not.found.text", sourceObject.getName(),
                sourceObject.getSourceVid(), descriptor.getSourceObject(false));
    }

}
