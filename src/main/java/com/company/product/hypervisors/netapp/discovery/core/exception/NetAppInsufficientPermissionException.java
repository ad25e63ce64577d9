package com.company.product.hypervisors.netapp.discovery.core.exception;

/**
 * The cluster account lacks the admin role the integration needs.
 */
public class NetAppInsufficientPermissionException extends NetAppDiscoveryServiceException {

    /** The root cause of a failed refresh, so it carries its own message and no cause. */
    private final String message;

    public NetAppInsufficientPermissionException() {
        super((Throwable) null);
        this.message = "The cluster account lacks the admin role the integration needs.";
    }

    @Override
    public String getMessage() {
        return message;
    }
}
