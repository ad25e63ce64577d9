package com.company.product.hypervisors.backblaze.discovery.core.event;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Backblaze B2 discovery item: the application key ID or the application key of the Backblaze B2 account the account is incorrect.
 */
@EventObject(
        uuid = "CFCB15CA062E493554EC80E290A0AC3A",
        id = "backblaze.services.discovery.item.credentials.incorrect",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class BackblazeCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeUuid();

    public BackblazeCredentialsIncorrectAlarm(BackblazeDiscoveryItem di) {
        setL7Title("backblaze.event.di.update.failed.title", di.getName());
        setL7Description("backblaze.services.discovery.item.credentials.incorrect", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
