package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base of the S3-compatible storage discovery operations: the locking, alerting and tenant helpers of every
 * discovery operation, and the lookups the S3-compatible storage operations share.
 */
public abstract class AbstractS3CompatibleDiscoveryOperation extends AbstractDiscoveryOperation {

    /**
     * The stored copy of the item, or null when it was removed meanwhile.
     */
    protected S3CompatibleDiscoveryItem reload(S3CompatibleDiscoveryItem di) {
        return gr.reattach(di);
    }
}
