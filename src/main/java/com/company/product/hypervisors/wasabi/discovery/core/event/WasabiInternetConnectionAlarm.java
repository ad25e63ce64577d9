package com.company.product.hypervisors.wasabi.discovery.core.event;

import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Wasabi discovery item: wasabi cannot be reached for account the account; check the internet connection.
 */
@EventObject(
        uuid = "D4FCA19B773D119055CD025D780CB57D",
        id = "wasabi.services.discovery.item.internet.connection",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class WasabiInternetConnectionAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM.getTypeUuid();

    public WasabiInternetConnectionAlarm(WasabiDiscoveryItem di) {
        setL7Title("wasabi.event.di.update.failed.title", di.getName());
        setL7Description("wasabi.services.discovery.item.internet.connection", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
