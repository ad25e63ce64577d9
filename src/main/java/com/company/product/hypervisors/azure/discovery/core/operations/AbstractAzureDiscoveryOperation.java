package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the Azure discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, and the lookups the Azure operations share.
 */
public abstract class AbstractAzureDiscoveryOperation extends AbstractDiscoveryOperation {

    /**
     * The stored copy of the item, or null when it was removed meanwhile.
     */
    protected AzureDiscoveryItem reload(AzureDiscoveryItem di) {
        return gr.reattach(di);
    }
}
