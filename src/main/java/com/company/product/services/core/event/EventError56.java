/*
 * Event registered as error56, non-transient, with INFO, ERROR and WARNING severities. The title
 * takes the item name and then the type name, the reverse of error53, and the description has no
 * arguments. The item's type uuid is resolved through InventoryTypeService rather than supplied by
 * the caller.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EEF3D922965013D9760D1F23428",
        id = "error56",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError56 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;

    // typeName is typed Object and handed straight to the title arguments. rParam depends on
    // InventoryTypeService resolving type info for the given item.
    public EventError56(Identifiable item, Object typeName) {
        setL7Title("notification.error56.title", item.getName(), typeName);
        setL7Description("notification.error56.text");
        this.lParam = item.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    // Returns the type uuid resolved from the item when the event was built.
    public Long getRParam() {
        return rParam;
    }
}
