/*
 * Builds the persistent alarm for an inaccessible monitored item, keyed by the item's id and a
 * type uuid, linked to the item's vid and titled with its name.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm: a monitored item is inaccessible, so no data is collected for it.
 */
@EventObject(uuid = "C4F6DCBEB47C450F93F7F17EBC4E6B93", id = "error277", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError277 extends AbstractMonitoringEvent {

    public EventError277(Identifiable item, Long typeUuid) {
        super();
        // The item's id goes in lParam and the given type uuid in rParam.
        lParam = item.getId();
        rParam = typeUuid;
        // Ties the event to the item's inventory vid.
        setRelatedVids(InventoryTypeService.toVid(item));
        setL7Title("notification.error277.title", item.getName());
        setL7Description("notification.error277.text", item.getName());
    }
}
