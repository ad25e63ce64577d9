package com.company.product.services.job.siteRecoveryActionExecution;

/**
 * A failure of the site recovery action execution service.
 */
public class SiteRecoveryActionExecutionServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SiteRecoveryActionExecutionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
