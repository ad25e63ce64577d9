package com.company.product.services.licensing.license.exceptions;

/**
 * The licence counts units in another way than the active licence and cannot replace it.
 */
public class IncompatibleLicenseInstallException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncompatibleLicenseInstallException() {
        super();
    }

    public IncompatibleLicenseInstallException(String message) {
        super(message);
    }

    public IncompatibleLicenseInstallException(Throwable cause) {
        super(cause);
    }

    public IncompatibleLicenseInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
