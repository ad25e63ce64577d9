/*
 * Defines the event raised when a discovery item is denied access to its tenant. Building it from
 * the item fills the localized title and description and captures the item's id. The
 * ParameterAware getters then hand out that id together with the discovery item type.
 */
package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Microsoft 365 discovery item: access to the tenant is denied.
 */
@EventObject(
        uuid = "1DE778EEBA7F751BD2D900628A9DD0DB",
        id = "office365.services.discovery.item.access.denied",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class Office365AccessDeniedAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the discovery item, rParam its type: together they point at it.
    private final Long lParam;
    // Taken from the type constant, not from the item passed in.
    private final Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    // Uses the same title key as the other Office365 alarm classes, while the description key
    // equals this event's id. Both get the item name as argument, and a null item throws
    // NullPointerException.
    public Office365AccessDeniedAlarm(Office365DiscoveryItem di) {
        setL7Title("office365.event.di.update.failed.title", di.getName());
        setL7Description("office365.services.discovery.item.access.denied", di.getName());
        // An item not yet stored has a null id, which is copied as it is.
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
