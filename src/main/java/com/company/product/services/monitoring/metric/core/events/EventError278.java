/*
 * Builds the persistent alarm for an item whose data collection failed, with the same keys and vid
 * link as the inaccessible-item alarm, plus a reason in its text.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm: no monitoring data could be collected for an item, with the reason.
 */
@EventObject(uuid = "DC2E9B9B2A904E3BA37E8E9F4C78F1C1", id = "error278", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError278 extends AbstractMonitoringEvent {

    public EventError278(Identifiable item, Long typeUuid, String reason) {
        super();
        // lParam holds the item's id and rParam the type uuid passed in.
        lParam = item.getId();
        rParam = typeUuid;
        setRelatedVids(InventoryTypeService.toVid(item));
        setL7Title("notification.error278.title", item.getName());
        // The reason goes through getReason before becoming the second argument of the
        // description; the item name is the first.
        setL7Description("notification.error278.text", item.getName(), getReason(reason));
    }
}
