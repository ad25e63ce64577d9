/*
 * Event registered as error63 with INFO, ERROR and WARNING severities. Its title names the item
 * and its type, and its description combines a reason with a learn-more link. Two constructors
 * exist: the short one delegates to the full one with an empty link, so both paths set the same
 * title, description and parameters.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
        uuid = "85B9B3A44BB14887BE75A6B2DC553D66",
        id = "error63",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class EventError63 extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final Long rParam;

    // Passes "" as learnMoreLink, so the description still gets two arguments.
    public EventError63(Identifiable item, Object itemTypeName, String reason) {
        this(item, itemTypeName, reason, "");
    }

    // The reason goes through the inherited getReason before being used as the first description
    // argument, and learnMoreLink is the second. rParam is resolved from the item's type info, so
    // item must be non-null.
    public EventError63(Identifiable item, Object itemTypeName, String reason, String learnMoreLink) {
        setL7Title("notification.error63.title", item.getName(), itemTypeName);
        setL7Description("notification.error63.text", getReason(reason), learnMoreLink);
        this.lParam = item.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        // Returns the type uuid looked up from the item at construction.
        return rParam;
    }
}
