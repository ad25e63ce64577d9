/*
 * Job event that reports an inventory item together with a hierarchy condition. The constructor
 * resolves the item's type once and stores the item id and type uuid for the ParameterAware
 * getters. It then ties the event to the job id and the item's vid and fills localized title and
 * description keys. Every value is fixed at construction.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(unique = true,
    id = "ict3",
    isTransient = false,
    uuid = "8A9E9EB53A45990A013A45BEFE770001",
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class LuNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    // Id of the reported item, returned as the left parameter.
    private Long objectId;

    // Uuid of the item's inventory type, returned as the right parameter.
    private Long rParam;

    public LuNotAvailableAlarm(Job job, Identifiable item, Hierarchical.CONDITION condition) {
        // Type info is taken from the item instance and feeds both rParam and the display name in
        // the title and description, so all three describe the same type.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(item);
        this.objectId = item.getId();
        this.rParam = typeInfo.getTypeUuid();

        // Only the job id is kept in the event's job info, not the job object.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));

        // The condition is rendered as an I18nKey title and appears only in the title, not in the
        // description.
        I18nKey conditionString = EventRenderingUtils.getConditionTitle(condition);
        // Arguments go to the key in the order item name, type display name, condition title;
        // reordering them changes which value fills each slot.
        setL7Title("notification.ict3.title", item.getName(), typeInfo.getDisplayName(), conditionString);
        setL7Description("notification.ict3.text", typeInfo.getDisplayName());
    }

    // Part of ParameterAware; returns the id taken from item.getId() in the constructor.
    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
