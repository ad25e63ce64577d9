/*
 * Event registered as error262 with INFO, ERROR and WARNING severities. Its title carries the
 * item's name and its description carries the type name. Like error261 it keeps the item id and
 * the caller-supplied type uuid for getLParam and getRParam.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "948d3c4c72954db186cd9dd4668ab316",
        id = "error262",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError262 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Only typeName feeds the description; typeUuid is not shown in the text and only reaches
    // consumers through getRParam. A null item fails at getName().
    public EventError262(final Identifiable item, Long typeUuid, String typeName) {
        setL7Title("notification.error262.title", item.getName());
        setL7Description("notification.error262.description", typeName);
        this.lParam = item.getId();
        this.rParam = typeUuid;
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
