/*
 * Checked exception for Google OAuth failures; its constructors mirror those of Exception, and
 * authorization-URL generation wraps any underlying error as the cause.
 */
package com.company.product.services.oauth.core.google;

/**
 * Exception thrown by the Google OAuth service.
 */
public class GoogleOAuthServiceException extends Exception {
    
    public GoogleOAuthServiceException() {
        super();
    }
    
    public GoogleOAuthServiceException(String message) {
        super(message);
    }
    
    public GoogleOAuthServiceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public GoogleOAuthServiceException(Throwable cause) {
        super(cause);
    }
}
