package com.company.product.api.services.oauth.google;

/**
 * Starts the Google sign-in for sending mail through Gmail.
 */
public interface GoogleOAuthManagement {

    /**
     * Returns the Google address to send the user to. Without a custom app registration the
     * product's own registration is used.
     */
    String signInWithGoogle(boolean isCustomAppRegistration, String clientId, String clientSecret, String redirectUri)
            throws GoogleOAuthManagementException;
}
