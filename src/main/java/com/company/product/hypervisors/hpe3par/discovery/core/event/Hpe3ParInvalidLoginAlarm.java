/*
 * Builds a persisted alarm for a discovery item whose login was rejected, with a title naming the
 * item's device type and a fixed description.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.event;

import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "TC905082823F572091325F7KAB1X1007",
        id = "hpe3par.discovery.item.invalid.login",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class Hpe3ParInvalidLoginAlarm extends AbstractEvent implements ParameterAware {
    private Long lParam;

    private static Long rParam =  Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeUuid();

    // Reads the device type name, so the item's device type must be set; the recorded id is null
    // unless the item has already been saved.
    public Hpe3ParInvalidLoginAlarm(Hpe3ParDiscoveryItem di) {
        setL7Title("hpe3par.event.di.update.failed.title", di.getDeviceTypeName());
        setL7Description("hpe3par.event.di.update.failed.text5");
        lParam = di.getId();
    }

    // Returns the id captured at construction, not a live read of the item.
    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
