/*
 * Event registered as error260, which accepts INFO, ERROR or WARNING severity. The constructor
 * fills a localized title and description from message keys, and it keeps the item's id and the
 * supplied type uuid so that ParameterAware consumers can read them back through getLParam and
 * getRParam.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "f400c1f09575489099119b47ecc1ef80",
        id = "error260",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError260 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // The item must be non-null because getId() is called on it. The title gets only the hostname,
    // while the description gets the hostname first and then typeName, so the argument order must
    // match the message placeholders.
    public EventError260(final Identifiable item, Long typeUuid, String typeName, String hostname) {
        setL7Title("notification.error260.title", hostname);
        setL7Description("notification.error260.description", hostname, typeName);
        this.lParam = item.getId();
        this.rParam = typeUuid;
    }

    // Returns the item id captured at construction, which is null if the item was not yet saved.
    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
