/*
 * Immutable input for a Microsoft 365 refresh-token grant that carries either a client secret or a
 * certificate, never both: each constructor nulls the credential it does not take.
 */
package com.company.product.services.oauth.core.dto;

import lombok.Getter;

/**
 * Request for refreshing Microsoft 365 access token.
 */
@Getter
public class Microsoft365TokenRefreshRequest {

    private final String clientId;
    private final String tenantId;
    private final String clientSecret;
    private final String clientCertificate;
    private final String refreshToken;
    private final boolean useCertificate;

    // Constructor for client secret authentication
    public Microsoft365TokenRefreshRequest(String clientId, String tenantId, String clientSecret, String refreshToken) {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = clientSecret;
        this.clientCertificate = null;
        this.refreshToken = refreshToken;
        this.useCertificate = false;
    }

    // Constructor for certificate authentication
    public Microsoft365TokenRefreshRequest(String clientId, String tenantId, String clientCertificate, String refreshToken, boolean useCertificate) {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = null;
        this.clientCertificate = clientCertificate;
        this.refreshToken = refreshToken;
        // The flag is taken from the caller rather than fixed to true, so it and the presence of
        // clientCertificate can disagree.
        this.useCertificate = useCertificate;
    }

    @Override
    public String toString() {
        // Only a truncated client id and the tenant are printed; the secret, certificate and
        // refresh token stay out of the string.
        return "Microsoft365TokenRefreshRequest{" +
                "clientId='" + (clientId != null ? clientId.substring(0, Math.min(8, clientId.length())) + "..." : "null") + '\'' +
                ", tenantId='" + tenantId + '\'' +
                '}';
    }
}
