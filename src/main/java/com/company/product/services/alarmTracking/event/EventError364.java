/*
 * Raises the alarm for a discovery item whose version is supported only in compatibility mode. The
 * constructor fills the localized title and text, and stores the item's id and its inventory type
 * UUID as the two values ParameterAware exposes.
 */
package com.company.product.services.alarmTracking.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Alarm: the discovery item's version is supported only in compatibility mode, as the given
 * version.
 */
@EventObject(
        uuid = "DB04A86D8F3545B5AA09F6EEBEF964A0",
        id = "error364",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError364 extends AbstractEvent implements ParameterAware {
    private final Long lParam;
    private final Long rParam;

    // Both texts get the same two arguments in the same order, name then version; di is
    // dereferenced directly, so it must not be null.
    public EventError364(DiscoveryItem di, String compatibilityVersion) {
        setL7Title("notification.error364.title", di.getName(), compatibilityVersion);
        setL7Description("notification.error364.text", di.getName(), compatibilityVersion);
        lParam = di.getId();
        // Resolved from the instance's inventory type info, so items of the same type carry the
        // same value.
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
