package com.company.product.hypervisors.wasabi.discovery.core.event;

import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Wasabi discovery item: the keys of the Wasabi account the account lack the permissions to list regions and buckets.
 */
@EventObject(
        uuid = "57888E50A7184D0361CD4A7A8AF71C09",
        id = "wasabi.services.discovery.item.insufficient.permissions",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class WasabiInsufficientPermissionsAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM.getTypeUuid();

    public WasabiInsufficientPermissionsAlarm(WasabiDiscoveryItem di) {
        setL7Title("wasabi.event.di.update.failed.title", di.getName());
        setL7Description("wasabi.services.discovery.item.insufficient.permissions", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
