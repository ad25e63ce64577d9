package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Backblaze B2 discovery item: the clock of this server differs too much from the Backblaze B2 server time, so the requests for account the account are rejected.
 */
@EventObject(
        uuid = "A5349652E0130C9F607322005B67AFFD",
        id = "backblaze.services.discovery.item.incorrect.timestamp",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class BackblazeIncorrectTimestampAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    public BackblazeIncorrectTimestampAlarm(BackblazeDiscoveryItem di) {
        setL7Title("backblaze.event.di.update.failed.title", di.getName());
        setL7Description("backblaze.services.discovery.item.incorrect.timestamp", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
