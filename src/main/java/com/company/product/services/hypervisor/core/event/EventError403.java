/*
 * Event with id error403 about an item and the transporter host involved, accepting INFO, ERROR or
 * WARNING. Through ParameterAware it exposes two numbers fixed at construction: the item's id and
 * its inventory type UUID.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D9760D1F23429",
        id = "error403",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError403 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Both item and th are dereferenced, so neither may be null. The description arguments run
    // host vid, host name, item name, then type name.
    public EventError403(Identifiable item, Object itemTypeName, TransporterHost th) {
        setL7Title("notification.error403.title",
                item.getName(),
                itemTypeName);
        setL7Description("notification.error403.text",
                InventoryTypeService.toVid(th),
                th.getName(),
                item.getName(),
                itemTypeName);
        // The right parameter comes from the type lookup on the item instance, not from
        // itemTypeName.
        lParam = item.getId();
        rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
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
