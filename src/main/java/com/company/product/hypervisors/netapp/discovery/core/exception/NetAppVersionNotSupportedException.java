package com.company.product.hypervisors.netapp.discovery.core.exception;

/**
 * The cluster runs an ONTAP version older than 9.6.
 */
public class NetAppVersionNotSupportedException extends NetAppDiscoveryServiceException {

    /** The root cause of a failed refresh, so it carries its own message and no cause. */
    private final String message;

    public NetAppVersionNotSupportedException() {
        super((Throwable) null);
        this.message = "The cluster runs an ONTAP version older than 9.6.";
    }

    @Override
    public String getMessage() {
        return message;
    }
}
