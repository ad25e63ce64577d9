package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a NAS discovery item: the file share cannot be reached.
 */
@EventObject(
        uuid = "D7E9CB76E7DE8B1018AF2829F4786D26",
        id = "error305",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError305 extends AbstractEvent implements ParameterAware {
    // lParam is the id of the discovery item, rParam its type: together they point at it.
    private final Long lParam;
    private final Long rParam = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

    public EventError305(NasDiscoveryItem di) {
        setL7Title("notification.error305.title", di.getName());
        setL7Description("notification.error305.text", di.getName(), di.getPath(),
                di.getTransporterHost() == null ? "" : di.getTransporterHost().getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
