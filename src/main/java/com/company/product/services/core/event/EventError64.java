/*
 * Event registered as error64 with INFO, ERROR and WARNING severities. It involves two items: the
 * one the event is about, whose id and type uuid become the parameters, and an existing item that
 * appears only in the description, converted through InventoryTypeService.toVid.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EEF3D922965013D9310D1F20008",
        id = "error64",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError64 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The title uses item name then typeName, and the description uses typeName then
    // toVid(existingItem). existingItem's id is not kept, so getLParam and getRParam always refer
    // to item only.
    public EventError64(Identifiable item, Object typeName, Identifiable existingItem) {
        setL7Title("notification.error64.title", item.getName(), typeName);
        setL7Description("notification.error64.text", typeName, InventoryTypeService.toVid(existingItem));
        this.lParam = item.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    // Returns the type uuid resolved from item, not from existingItem.
    public Long getRParam() {
        return rParam;
    }
}
