/*
 * Carries the notice that a scheduled periodic refresh was skipped because of a product update;
 * the one action name given to the constructor is kept for getActionName and also filled into both
 * the localized title and the description.
 */
package com.company.product.services.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A scheduled periodic refresh (named by its action) is skipped because a product update is
 * running or about to run.
 */
@EventObject(
        uuid = "5F0B7E4C2A9D4E31B6C8D07A1E3F9C25",
        id = "product.update.skip.scheduled.refresh",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class ProductUpdateSkipScheduledRefreshEvent extends AbstractEvent {

    private final String actionName;

    public ProductUpdateSkipScheduledRefreshEvent(String actionName) {
        this.actionName = actionName;
        // The same action name is the only argument for both message keys; nothing checks it for
        // null.
        setL7Title("notification.product.update.skip.scheduled.refresh.title", actionName);
        setL7Description("notification.product.update.skip.scheduled.refresh.text", actionName);
    }

    public String getActionName() {
        return actionName;
    }
}
