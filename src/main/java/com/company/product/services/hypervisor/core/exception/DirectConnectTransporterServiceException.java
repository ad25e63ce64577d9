package com.company.product.services.hypervisor.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Refreshing the proxy (direct connect) transporter of a discovery item failed; the discovery reports it as a proxy connection failure.
 */
public class DirectConnectTransporterServiceException extends GenericServiceException {

    public DirectConnectTransporterServiceException() {
        super();
    }

    public DirectConnectTransporterServiceException(String message) {
        super(message);
    }

    public DirectConnectTransporterServiceException(Throwable cause) {
        super(cause);
    }

    public DirectConnectTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
