package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the Microsoft 365 discovery operations: the locking, alerting and tenant helpers of
 * every discovery operation.
 */
public abstract class AbstractOffice365DiscoveryOperation extends AbstractDiscoveryOperation {

    /**
     * The stored copy of the item, or null when it was removed meanwhile.
     */
    protected Office365DiscoveryItem reload(Office365DiscoveryItem di) {
        return gr.reattach(di);
    }
}
