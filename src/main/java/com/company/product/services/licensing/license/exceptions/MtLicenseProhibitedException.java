/*
 * Checked exception for refusing a licence while multitenancy is on. Its four constructors only
 * forward message and cause to Exception.
 */
package com.company.product.services.licensing.license.exceptions;

/**
 * The licence does not allow multitenancy, which is enabled.
 */
public class MtLicenseProhibitedException extends Exception {

    private static final long serialVersionUID = 1L;

    public MtLicenseProhibitedException() {
        super();
    }

    public MtLicenseProhibitedException(String message) {
        super(message);
    }

    public MtLicenseProhibitedException(Throwable cause) {
        super(cause);
    }

    public MtLicenseProhibitedException(String message, Throwable cause) {
        super(message, cause);
    }
}
