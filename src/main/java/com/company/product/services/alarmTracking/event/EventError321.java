/*
 * Describes the warning event raised for an item tracked as an unsupported version: its localized
 * title and text name the item and its type's display name, and two long parameters identify the
 * discovery item. The EventObject annotation marks the event as persistent, with info, error and
 * warning severities.
 */
package com.company.product.services.alarmTracking.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "8A9E9EEF3D922965013D9310D1F2H010",
        id = "error321",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError321 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    private Long rParam;

    public EventError321(DiscoveryItem di, Identifiable item) {
        // The type display name is looked up once and reused in both the title and the
        // description.
        Object typeName = InventoryTypeService.getTypeInfoFromInstance(item).getDisplayName();
        setL7Title("notification.error321.title", item.getName(), typeName);
        setL7Description("notification.error321.text", item.getName(), typeName);
        // lParam holds the discovery item's id and rParam its type uuid; both are exposed through
        // the ParameterAware getters below.
        lParam = di.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
