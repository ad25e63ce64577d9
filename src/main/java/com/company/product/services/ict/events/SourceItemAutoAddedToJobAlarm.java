/*
 * Job event naming a source item together with a label for the kind of source object it is. The
 * constructor stores the item's id and type uuid for the ParameterAware getters and links the
 * event to the job and the item's vid. It then picks the label from the job type and passes the
 * same two arguments to both title and description.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    id = "ict4",
    isTransient = false,
    uuid = "8A9E9ED63A645DC9013A6600A72C0002",
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class SourceItemAutoAddedToJobAlarm extends AbstractJobEvent implements ParameterAware {

    // Source item id, returned as the left parameter.
    private Long objectId;
    private Long rParam;

    public SourceItemAutoAddedToJobAlarm(Job job, Identifiable sourceItem, JobTypeDescriptor describe) {
        TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);
        this.objectId = sourceItem.getId();
        this.rParam = sourceItemType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));

        // Because the constant is compared first, a null job type falls to the descriptor branch
        // instead of throwing. A BACKUP_COPY job gets the common.backup key from the inherited
        // i18nKey helper; every other type uses the descriptor's source object.
        Object sourceObject = Job.TYPE.BACKUP_COPY.equals(job.getType())
            ? i18nKey("common.backup")
            : describe.getSourceObject(false);
        // Title and description both receive the item name followed by the chosen label.
        setL7Title("notification.ict4.title", sourceItem.getName(), sourceObject);
        setL7Description("notification.ict4.text", sourceItem.getName(), sourceObject);
    }

    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
