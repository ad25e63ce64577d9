/*
 * Defines an event about one Hyper-V discovery item, marked non-transient and limited to the three
 * listed severities. Unlike the failure events in this package, it uses its own title key, which
 * receives both the host and the type name. The item's id and the discovery-item type uuid are
 * returned through the ParameterAware getters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.event;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9EEF3D922965013D93053FBA0277",
        id = "hyperv.discovery.item.confirm.to.proceed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class HypervConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM.getTypeUuid();

    public HypervConfirmToProceedAlarm(final HypervDiscoveryItem di, final Object typeName) {
        super();

        // Argument order matters: the host goes first and typeName second, matching the positions
        // the message key expects.
        setL7Title("hyperv.event.di.update.confirm.to.proceed.title", di.getHost(), typeName);
        // This description key takes no argument.
        setL7Description("hyperv.event.di.update.confirm.to.proceed.text");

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
