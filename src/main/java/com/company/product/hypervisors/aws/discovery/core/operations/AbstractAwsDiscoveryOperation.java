package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the AWS discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, and the lookups the AWS operations share.
 */
public abstract class AbstractAwsDiscoveryOperation extends AbstractDiscoveryOperation {

    /**
     * The stored copy of the item, or null when it was removed meanwhile.
     */
    protected AwsDiscoveryItem reload(AwsDiscoveryItem di) {
        return gr.reattach(di);
    }
}
