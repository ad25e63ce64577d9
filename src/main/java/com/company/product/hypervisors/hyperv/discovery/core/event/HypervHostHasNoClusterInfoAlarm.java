/*
 * Defines an event about one Hyper-V discovery item, marked non-transient and limited to the three
 * listed severities. The constructor fills the shared failure title with the type name and puts
 * the item's host into the description. The item's id and the discovery-item type uuid are exposed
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
        uuid = "4028F381565B745441565B78D5120002",
        id = "hyperv.discovery.item.host.has.no.cluster.info",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class HypervHostHasNoClusterInfoAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static and set once at class load, so every instance returns the same type uuid.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    public HypervHostHasNoClusterInfoAlarm(final HypervDiscoveryItem di, final Object typeName) {
        super();

        setL7Title("hyperv.event.di.update.failed.title", typeName);
        // The host and, just below, the id are both read from di, so di must be non-null.
        setL7Description("hyperv.event.di.update.failed.text4", di.getHost());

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
