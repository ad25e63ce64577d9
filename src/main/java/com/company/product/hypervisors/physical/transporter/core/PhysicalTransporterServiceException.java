package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.services.transporter.core.exception.TransporterServiceException;

/**
 * Adding, deploying or editing the transporter of a physical machine failed.
 */
public class PhysicalTransporterServiceException extends TransporterServiceException {

    public PhysicalTransporterServiceException(Throwable cause) {
        super(cause);
    }
}
