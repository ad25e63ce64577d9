/*
 * Builds a non-transient job event about an inventory item, with a caller-supplied status key. The
 * item's type is resolved once and supplies both the type UUID, exposed as rParam, and the display
 * name used in the text. The item id is exposed as the LParam value. The event is linked to the
 * job id and the item's vid.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        id = "ict49",
        uuid = "66067866cfde49169b6ac7779a74439b",
        isTransient = false,
        unique = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VcloudEntityNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    private Long rParam;

    // The status is passed unchanged as the last title argument and is not used anywhere else.
    public VcloudEntityNotAvailableAlarm(Job job, Identifiable item, I18nKey status) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(item);
        objectId = item.getId();
        rParam = typeInfo.getTypeUuid();

        // Job and item are dereferenced without checks, so both must be non-null.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));
        // The title is built from item name, type display name and status, in that order.
        setL7Title("notification.ict49.title", 
                item.getName(), 
                typeInfo.getDisplayName(), 
                status);
        // The description takes only the type's display name, so every item of one type gets the
        // same text; the item name and status appear only in the title.
        setL7Description("notification.ict49.text", typeInfo.getDisplayName());
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
