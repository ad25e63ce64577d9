/*
 * Builds the event raised when a discovery item's version is not supported; it is registered under
 * a fixed event id and allows info, warning or error severity. The constructor reads the item's
 * device type name to fill the localized title and description keys, and keeps the item's id.
 * getLParam and getRParam then hand that id and the discovery item type's uuid to the event
 * framework through ParameterAware.
 */
package com.company.product.hypervisors.nimble.discovery.core.event;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "b7ea74e67f3a11eca8a30242ac120002",
        id = "hpe.nimble.discovery.item.version.not.supported",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class VersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {
    // Shared by every instance: the discovery item type's uuid, resolved once when the class
    // loads.
    private static final Long rParam = HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM.getTypeUuid();
    private final Long lParam;

    public VersionNotSupportedAlarm(HpeNimbleDiscoveryItem discoveryItem) {
        // The same name is passed to both localization keys as their argument.
        Object deviceTypeName = discoveryItem.getDeviceTypeName();
        setL7Title("hpe.nimble.alarm.discovery.item.version.not.supported.title", deviceTypeName);
        setL7Description("hpe.nimble.alarm.discovery.item.version.not.supported.content", deviceTypeName);
        this.lParam = discoveryItem.getId();
    }

    public Long getLParam() {
        return this.lParam;
    }

    public Long getRParam() {
        return VersionNotSupportedAlarm.rParam;
    }
}
