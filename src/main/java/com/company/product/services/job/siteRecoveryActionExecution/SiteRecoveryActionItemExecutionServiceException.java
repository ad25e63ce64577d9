package com.company.product.services.job.siteRecoveryActionExecution;

/**
 * A failure of the site recovery action item execution service.
 */
public class SiteRecoveryActionItemExecutionServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SiteRecoveryActionItemExecutionServiceException(String message) {
        super(message);
    }

    public SiteRecoveryActionItemExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
