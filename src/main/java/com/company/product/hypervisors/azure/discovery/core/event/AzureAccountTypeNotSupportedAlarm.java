package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Azure discovery item: the storage account of the Azure account the account is of a kind that does not support blob containers.
 */
@EventObject(
        uuid = "1BCA8F2D82B038A842AB18A352DF54BF",
        id = "azure.services.discovery.item.account.type.not.supported",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class AzureAccountTypeNotSupportedAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    public AzureAccountTypeNotSupportedAlarm(AzureDiscoveryItem di) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("azure.services.discovery.item.account.type.not.supported", di.getName());
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
