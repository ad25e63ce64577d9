package com.company.product.hypervisors.netapp.discovery.core.exception;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;

/**
 * Another discovery item already reads the same cluster.
 */
public class NetAppDuplicateException extends NetAppDiscoveryServiceException {

    /** The root cause of a failed refresh, so it carries its own message and no cause. */
    private final String message;

    private final NetAppDiscoveryItem existingDi;

    public NetAppDuplicateException(final NetAppDiscoveryItem existingDi) {
        super((Throwable) null);
        this.message = "Duplicate cluster: " + (existingDi == null ? "" : existingDi.getHost());
        this.existingDi = existingDi;
    }

    public NetAppDiscoveryItem getExistingDi() {
        return existingDi;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
