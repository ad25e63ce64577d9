/*
 * Job event involving two objects: an item and the item wrapped in a NotAvailableItemInfo. The id,
 * type uuid and condition come from the wrapped item. The vid and the title name come from item.
 * The description names the wrapped item and the descriptor's storage label with the condition
 * title.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(unique = true,
    id = "ict12",
    isTransient = false,
    uuid = "BEA34E2917444579A433068DC4F1A39A",
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class StorageNotAvailableAlarm extends AbstractJobEvent implements ParameterAware {

    // Id of luInfo's item, not of item, returned as the left parameter.
    private Long objectId;

    // Type uuid of luInfo's item, returned as the right parameter.
    private Long rParam;

    public StorageNotAvailableAlarm(
        Job job,
        Identifiable item,
        NotAvailableItemInfo luInfo,
        JobTypeDescriptor descriptor
    ) {
        // luInfo.getItem() must be non-null. It supplies the id and type, while item below
        // supplies the vid and title, so the two may differ.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(luInfo.getItem());
        this.objectId = luInfo.getItem().getId();
        this.rParam = typeInfo.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        // Only item's vid is attached; luInfo's item is not linked.
        setRelatedVids(InventoryTypeService.toVid(item));

        // The condition is read from luInfo, not from either item.
        I18nKey conditionString = EventRenderingUtils.getConditionTitle(luInfo.getCondition());
        // Title arguments in order: descriptor name with flag true, then item's name.
        setL7Title("notification.ict12.title", descriptor.getName(true), item.getName());
        // Description arguments in order: luInfo's item name, the descriptor's storage label with
        // flag false, then the condition title.
        setL7Description("notification.ict12.text",
            luInfo.getItem().getName(),
            descriptor.getStorage(false),
            conditionString);
    }

    public Long getLParam() {
        return objectId;
    }

    public Long getRParam() {
        return rParam;
    }
}
