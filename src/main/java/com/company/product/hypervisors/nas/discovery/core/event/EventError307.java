package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a NAS discovery item: the user lacks permissions on the file share.
 */
@EventObject(
        uuid = "B98C02F5A7D83BC611C0F31E24316AFE",
        id = "error307",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError307 extends AbstractEvent implements ParameterAware {
    // lParam is the id of the discovery item, rParam its type: together they point at it.
    private final Long lParam;
    private final Long rParam = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

    public EventError307(NasDiscoveryItem di) {
        setL7Title("notification.error307.title", di.getName());
        setL7Description("notification.error307.text", di.getName(), di.getPath(),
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
