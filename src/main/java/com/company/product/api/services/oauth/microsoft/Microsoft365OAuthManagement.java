package com.company.product.api.services.oauth.microsoft;

/**
 * Starts the Microsoft 365 sign-in for sending mail through Microsoft Graph.
 */
public interface Microsoft365OAuthManagement {

    /**
     * Returns the Microsoft address to send the user to. The client authenticates with a secret,
     * or with a certificate when useCertificate is set.
     */
    String signInWithMicrosoft365(boolean isCustomAppRegistration, String clientId, String clientSecretOrCertificate,
            String tenantId, String redirectUri, boolean useCertificate) throws Microsoft365OAuthManagementException;
}
