package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * A volume of a storage item could not be read during its refresh. The alarm is tied to the item
 * (its id and inventory type), so clearing the item's alarms removes it.
 */
@EventObject(
        uuid = "8A9E9EEF3D922965013D9310D1F20317",
        id = "error317",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError317 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    public EventError317(Identifiable item, String volumeName) {
        setL7Title("notification.error317.title", item.getName());
        setL7Description("notification.error317.text", volumeName, item.getName());
        this.lParam = item.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
