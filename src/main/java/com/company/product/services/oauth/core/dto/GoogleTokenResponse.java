/*
 * Holds the immutable outcome of a Google token call: either token fields with a null validation
 * result, or only a TokenValidationResult describing the failure. The authorization-code exchange
 * first builds a response without email from the token endpoint JSON, then rebuilds it with the
 * email from the userinfo call, while refresh returns the email-less form. Callers test
 * hasAccessToken and isExpired rather than the raw fields.
 */
package com.company.product.services.oauth.core.dto;

import java.time.Instant;

import lombok.Getter;

/**
 * Response from Google OAuth token operations.
 */
@Getter
public class GoogleTokenResponse {

    private final String accessToken;
    private final String refreshToken;
    private final String tokenType;
    private final Integer expiresIn;
    /**
     * Absolute expiry, computed by the parser as the parse time plus expiresIn seconds, so 3600
     * gives one hour after parsing; it is null when the endpoint sent no expires_in.
     */
    private final Instant expiresAt;
    private final String scope;
    private final String email;
    private final TokenValidationResult tokenValidationResult;

    // Constructor for successful responses
    public GoogleTokenResponse(String accessToken, String refreshToken, String tokenType,
                               Integer expiresIn, Instant expiresAt, String scope,
                               TokenValidationResult tokenValidationResult) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.expiresAt = expiresAt;
        this.scope = scope;
        this.tokenValidationResult = tokenValidationResult;
        // No email is known at this stage; the email-carrying constructor is used once userinfo
        // has been queried.
        this.email = null;
    }

    // Constructor for error responses
    public GoogleTokenResponse(TokenValidationResult tokenValidationResult) {
        this.accessToken = null;
        this.refreshToken = null;
        this.tokenType = null;
        this.expiresIn = null;
        this.expiresAt = null;
        this.scope = null;
        this.email = null;
        this.tokenValidationResult = tokenValidationResult;
    }

    // Constructor for successful responses with email
    public GoogleTokenResponse(String accessToken, String refreshToken, String tokenType,
                               Integer expiresIn, Instant expiresAt, String scope, String email,
                               TokenValidationResult tokenValidationResult) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.expiresAt = expiresAt;
        this.scope = scope;
        this.email = email;
        this.tokenValidationResult = tokenValidationResult;
    }

    public boolean hasAccessToken() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public boolean isExpired() {
        // A null expiry counts as not expired, and a token counts as expired only strictly after
        // expiresAt.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    @Override
    public String toString() {
        // Token values are left out of the string; only whether each one is non-null appears.
        return "GoogleTokenResponse{" +
                "tokenType='" + tokenType + '\'' +
                ", expiresIn=" + expiresIn +
                ", scope='" + scope + '\'' +
                ", hasAccessToken=" + (accessToken != null) +
                ", hasRefreshToken=" + (refreshToken != null) +
                ", email='" + email + '\'' +
                '}';
    }
}
