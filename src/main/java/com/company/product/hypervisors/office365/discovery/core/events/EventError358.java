package com.company.product.hypervisors.office365.discovery.core.events;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Microsoft 365 discovery item: the certificate of the application is invalid.
 */
@EventObject(
        uuid = "73D7BCB0EDBA9C2D8D31D7AC425DDB50",
        id = "error358",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError358 extends AbstractEvent implements ParameterAware {
    // lParam is the id of the discovery item, rParam its type: together they point at it.
    private final Long lParam;
    private final Long rParam = Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM.getTypeUuid();

    public EventError358(Office365DiscoveryItem di) {
        setL7Title("notification.error358.title", di.getName());
        setL7Description("notification.error358.text", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
