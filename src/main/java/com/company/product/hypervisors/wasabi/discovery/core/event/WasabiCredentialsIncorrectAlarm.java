package com.company.product.hypervisors.wasabi.discovery.core.event;

import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Wasabi discovery item: the access key or the secret key of the Wasabi account the account is incorrect.
 */
@EventObject(
        uuid = "2EE65E48F11817E59420836F4939DB3E",
        id = "wasabi.services.discovery.item.credentials.incorrect",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class WasabiCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM.getTypeUuid();

    public WasabiCredentialsIncorrectAlarm(WasabiDiscoveryItem di) {
        setL7Title("wasabi.event.di.update.failed.title", di.getName());
        setL7Description("wasabi.services.discovery.item.credentials.incorrect", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
