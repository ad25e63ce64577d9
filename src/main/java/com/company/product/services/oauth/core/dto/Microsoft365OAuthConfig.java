/*
 * Immutable Microsoft 365 client settings that authenticate either with a client secret or, when a
 * non-empty certificate is given, with a certificate. The four-argument constructor chains to the
 * five-argument one with a null certificate.
 */
package com.company.product.services.oauth.core.dto;

import lombok.Getter;

/**
 * OAuth configuration for Microsoft 365.
 */
@Getter
public class Microsoft365OAuthConfig {

    private final String clientId;
    private final String clientSecret;
    private final String tenantId;
    private final String redirectUri;
    private final String clientCertificate;

    // Constructor for client secret authentication
    public Microsoft365OAuthConfig(String clientId, String clientSecret, String tenantId, String redirectUri) {
        this(clientId, clientSecret, tenantId, redirectUri, null);
    }

    // Constructor for certificate authentication
    public Microsoft365OAuthConfig(String clientId, String clientSecret, String tenantId, String redirectUri, String clientCertificate) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tenantId = tenantId;
        this.redirectUri = redirectUri;
        this.clientCertificate = clientCertificate;
    }

    public boolean hasCertificate() {
        // Null and empty both mean no certificate.
        return clientCertificate != null && !clientCertificate.isEmpty();
    }

    @Override
    public String toString() {
        // The secret and certificate are left out, and the client id is cut to at most eight
        // characters plus an ellipsis, e.g. "abcdefghij" prints as "abcdefgh..." and "abc" as
        // "abc...".
        return "Microsoft365OAuthConfig{" +
                "clientId='" + (clientId != null ? clientId.substring(0, Math.min(8, clientId.length())) + "..." : "null") + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", redirectUri='" + redirectUri + '\'' +
                ", hasCertificate=" + hasCertificate() +
                '}';
    }
}
