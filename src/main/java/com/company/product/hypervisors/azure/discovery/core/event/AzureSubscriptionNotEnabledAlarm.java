package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Azure discovery item: the subscription the named item of the Azure account the account is not enabled.
 */
@EventObject(
        uuid = "2148A5DC027E462293B298C9753EF2A7",
        id = "azure.services.discovery.item.subscription.not.enabled",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class AzureSubscriptionNotEnabledAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    public AzureSubscriptionNotEnabledAlarm(AzureDiscoveryItem di, String subscriptionName) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("azure.services.discovery.item.subscription.not.enabled", di.getName(), subscriptionName);
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
