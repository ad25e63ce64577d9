package com.company.product.api.services.util.expert.localization;

/**
 * An expert localization request of the web console failed.
 */
public class ExpertLocalizationManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExpertLocalizationManagementException(String message) {
        super(message);
    }

    public ExpertLocalizationManagementException(Throwable cause) {
        super(cause);
    }
}
