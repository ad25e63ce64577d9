package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Backblaze B2 discovery item: the application key of the Backblaze B2 account the account lacks the permissions to list buckets.
 */
@EventObject(
        uuid = "5B2B69E70BE6C9F7B50063AD9B5F77E2",
        id = "backblaze.services.discovery.item.insufficient.permissions",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class BackblazeInsufficientPermissionsAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    public BackblazeInsufficientPermissionsAlarm(BackblazeDiscoveryItem di) {
        setL7Title("backblaze.event.di.update.failed.title", di.getName());
        setL7Description("backblaze.services.discovery.item.insufficient.permissions", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
