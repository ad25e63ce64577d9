/*
 * Event registered as error53, explicitly non-transient, with INFO, ERROR and WARNING severities.
 * The title uses the type name and item name, and the description repeats the item name. The type
 * uuid is not passed in; it is looked up from the item itself through InventoryTypeService.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "54A4AF13A75A4D25875A6D1BBE11E47C",
        id = "error53",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError53 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;

    // Title arguments go type name first, then item name. rParam comes from the chain
    // getTypeInfoFromInstance(item).getType().getTypeUuid(), so the lookup must yield type info
    // for this item's class.
    public EventError53(Identifiable item, Object typeName) {
        setL7Title("notification.error53.title", typeName, item.getName());
        setL7Description("notification.error53.text", item.getName());
        this.lParam = item.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    // Returns the item id captured at construction; these fields are not final but nothing here
    // reassigns them.
    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
