package com.company.product.hypervisors.azure.discovery.core.event;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Alarm on a Azure discovery item: the application of the Azure account the account has no role that lets it read the type of storage account the named item.
 */
@EventObject(
        uuid = "1CA3EC28F624D4D432E7B98FCC9F9AB3",
        id = "azure.services.discovery.item.storage.account.missing.role",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class AzureStorageAccountMissingRequiredRoleAlarm extends AbstractEvent implements ParameterAware {
    // lParam is the id of the account, rParam the discovery item type: together they point at it.
    private final Long lParam;
    private final Long rParam = AzureConstants.TYPE.AZURE_DISCOVERY_ITEM.getTypeUuid();

    public AzureStorageAccountMissingRequiredRoleAlarm(AzureDiscoveryItem di, String storageAccount) {
        setL7Title("azure.event.di.update.failed.title", di.getName());
        setL7Description("azure.services.discovery.item.storage.account.missing.role", di.getName(), storageAccount);
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
