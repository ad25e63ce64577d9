package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;

/**
 * Looking up the transporters of physical machines failed.
 */
public class PhysicalTransporterHostServiceException extends TransporterHostServiceException {

    public PhysicalTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
