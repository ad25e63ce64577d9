/*
 * Defines an event about one Hyper-V discovery item, marked non-transient and limited to the three
 * listed severities. The constructor sets a title and a description from message keys and stores
 * the item's id. The ParameterAware getters then return that id together with the discovery-item
 * type uuid.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "4028F381565B745401565B76F0834301",
        id = "hyperv.discovery.item.access.denied",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class HypervAccessDeniedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is read once when the class loads and every instance reports the same type
    // uuid.
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    public HypervAccessDeniedAlarm(final HypervDiscoveryItem di, final Object typeName) {
        super();

        // di must not be null because its id is read below. The shared failure title takes
        // typeName, and this description key takes no argument.
        setL7Title("hyperv.event.di.update.failed.title", typeName);
        setL7Description("hyperv.event.di.update.failed.text11");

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
