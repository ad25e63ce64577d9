package com.company.product.hypervisors.vmware.discovery.core.operations;

/**
 * An inventory object the host reports is not valid for storing (no name, a MOR id used twice),
 * so the discovery pass skips it.
 */
public class InvalidItemDetected extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidItemDetected(String message) {
        super(message);
    }
}
