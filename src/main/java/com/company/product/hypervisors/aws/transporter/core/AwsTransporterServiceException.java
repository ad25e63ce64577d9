package com.company.product.hypervisors.aws.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An AWS transporter call (add, update, deploy, import of an onboard transporter, info package) failed.
 */
public class AwsTransporterServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public AwsTransporterServiceException() {
        super();
    }

    public AwsTransporterServiceException(String message) {
        super(message);
    }

    public AwsTransporterServiceException(Throwable cause) {
        super(cause);
    }

    public AwsTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
