/*
 * Checked exception the Microsoft 365 OAuth service throws when a certificate cannot be found or a
 * JWT client assertion cannot be built, so callers must catch or declare it.
 */
package com.company.product.services.oauth.core.microsoft;

/**
 * Exception thrown by Microsoft 365 OAuth Service operations
 */
public class Microsoft365OAuthServiceException extends Exception {
    
    public Microsoft365OAuthServiceException() {
        super();
    }
    
    public Microsoft365OAuthServiceException(String message) {
        super(message);
    }
    
    /**
     * Keeps the underlying failure reachable through getCause.
     */
    public Microsoft365OAuthServiceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public Microsoft365OAuthServiceException(Throwable cause) {
        super(cause);
    }
}
