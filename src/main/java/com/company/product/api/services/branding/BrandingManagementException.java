package com.company.product.api.services.branding;

/**
 * A branding request of the web console failed.
 */
public class BrandingManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public BrandingManagementException(String message) {
        super(message);
    }

    public BrandingManagementException(Throwable cause) {
        super(cause);
    }
}
