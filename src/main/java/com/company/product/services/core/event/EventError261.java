/*
 * Event registered as error261 with INFO, ERROR and WARNING severities. It titles the notification
 * with the item's name and uses a description key with no arguments. It stores the item id and the
 * caller-given type uuid as its two ParameterAware values.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "0368c85021f2416b9437d3c8e286f19a",
        id = "error261",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError261 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Calls item.getName() and item.getId(), so item must not be null. typeUuid is stored as
    // given, null included.
    public EventError261(final Identifiable item, Long typeUuid) {
        setL7Title("notification.error261.title", item.getName());
        setL7Description("notification.error261.description");
        this.lParam = item.getId();
        this.rParam = typeUuid;
    }

    public Long getLParam() {
        return lParam;
    }

    // Returns the typeUuid passed to the constructor, unchanged.
    public Long getRParam() {
        return rParam;
    }
}
