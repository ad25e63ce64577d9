/*
 * Signals, through GenericServiceException, that a licence has too few units left for an
 * allocation. Its four constructors pass any message and cause to the parent unchanged and add no
 * state.
 */
package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The licence has not enough units left for the requested allocation.
 */
public class LicenseNotEnoughUnits extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public LicenseNotEnoughUnits() {
        super();
    }

    public LicenseNotEnoughUnits(String message) {
        super(message);
    }

    public LicenseNotEnoughUnits(Throwable cause) {
        super(cause);
    }

    public LicenseNotEnoughUnits(String message, Throwable cause) {
        super(message, cause);
    }
}
