/*
 * Defines an event about one Hyper-V discovery item, marked non-transient and limited to the three
 * listed severities. Unlike its sibling events, the description argument comes from a separate
 * share path parameter rather than from the item itself. The item's id and the discovery-item type
 * uuid are returned through the ParameterAware getters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "4028F381565D745401565B76F0830001",
        id = "hyperv.discovery.item.cannot.connect.to.network.share",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class HypervCannotConnectToNetworkShareAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so one value is read at class load and shared by all instances.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    public HypervCannotConnectToNetworkShareAlarm(final HypervDiscoveryItem di, final Object typeName, final String sharePath) {
        super();

        setL7Title("hyperv.event.di.update.failed.title", typeName);
        // sharePath is passed through as given, so whatever the caller supplies, null included,
        // reaches the message.
        setL7Description("hyperv.event.di.update.failed.text6", sharePath);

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
