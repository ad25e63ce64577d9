/*
 * Builds a persisted alarm for a discovery item that could not be connected. The constructor fills
 * the localized title and description from the item. The getters expose the item's id and the
 * discovery-item type uuid as the event's two parameters.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.event;

import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(
        uuid = "TC905082823F572091325F7KAB1X1003",
        id = "hpe3par.discovery.item.cannot.discover",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class Hpe3ParCannotConnectAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;

    private static Long rParam =  Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeUuid();

    // Requires the item's device type and its state info to be set, since both are read here.
    public Hpe3ParCannotConnectAlarm(Hpe3ParDiscoveryItem di) {
        I18nKey deviceTypeName = di.getDeviceTypeName();
        setL7Title("hpe3par.event.di.update.failed.title", deviceTypeName);
        // A pending create picks the add-failed description, and any other change status gets the
        // update-failed text; both take the host and the device type name.
        if (di.getStateInfo().getChangeStatus().createIsPending()) {
            setL7Description("hpe3par.event.di.add.failed.text1",
                    di.getHost(),
                    deviceTypeName);
        } else {
            setL7Description("hpe3par.event.di.update.failed.text3",
                    di.getHost(),
                    deviceTypeName);

        }
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
