/*
 * Defines an event about one Hyper-V discovery item, marked non-transient and limited to the three
 * listed severities. The constructor builds a title and description from message keys, and the
 * description names the item's host. The item's id and the discovery-item type uuid are exposed
 * through the ParameterAware getters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "4028F381565B745401565B7CB3E10004",
        id = "hyperv.discovery.item.cannot.connect",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class HypervCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Shared static value computed at class load, identical for every instance of this event.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    public HypervCannotConnectAlarm(final HypervDiscoveryItem di, final Object typeName) {
        super();

        setL7Title("hyperv.event.di.update.failed.title", typeName);
        // The host comes from di, so di must not be null; its id is read right after.
        setL7Description("hyperv.event.di.update.failed.text3", di.getHost());

        lParam = di.getId();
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
