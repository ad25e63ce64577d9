/*
 * Immutable result of a Microsoft 365 token call, shaped like the Google one: either token data
 * with an email, or, through the one-argument constructor, only a failure result. Beyond isExpired
 * it offers isExpiringSoon, which flags tokens within a buffer of their expiry so callers can
 * refresh before the token lapses.
 */
package com.company.product.services.oauth.core.dto;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.Getter;

/**
 * Response from Microsoft 365 token operations.
 */
@Getter
public class Microsoft365TokenResponse {

    private static final long DEFAULT_BUFFER_MINUTES = 5L;

    private final String accessToken;
    private final String refreshToken;
    private final String tokenType;
    private final Integer expiresIn;
    private final Instant expiresAt;
    private final String scope;
    private final String email;
    private final TokenValidationResult tokenValidationResult;

    // Constructor for successful responses
    public Microsoft365TokenResponse(String accessToken, String refreshToken, String tokenType,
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

    // Constructor for error responses
    public Microsoft365TokenResponse(TokenValidationResult tokenValidationResult) {
        this.accessToken = null;
        this.refreshToken = null;
        this.tokenType = null;
        this.expiresIn = null;
        this.expiresAt = null;
        this.scope = null;
        this.email = null;
        this.tokenValidationResult = tokenValidationResult;
    }

    public boolean hasAccessToken() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public boolean isExpired() {
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    public boolean isExpiringSoon() {
        return isExpiringSoon(DEFAULT_BUFFER_MINUTES); // 5 minutes buffer
    }

    public boolean isExpiringSoon(long bufferMinutes) {
        // isExpired returns false for a missing expiry, but here an unknown expiry counts as
        // expiring soon.
        if (expiresAt == null) return true;
        
        // With the default five minutes and expiresAt three minutes from now, the threshold is
        // five minutes ahead and the method returns true; at ten minutes away it returns false. A
        // buffer of zero reduces this to an already-expired check, and a token expiring exactly at
        // the threshold is not flagged.
        Instant threshold = Instant.now().plus(bufferMinutes, ChronoUnit.MINUTES);
        return expiresAt.isBefore(threshold);
    }

    @Override
    public String toString() {
        // Email and token values are left out; only whether a token is present is shown.
        return "Microsoft365TokenResponse{" +
                "tokenType='" + tokenType + '\'' +
                ", expiresIn=" + expiresIn +
                ", scope='" + scope + '\'' +
                ", hasAccessToken=" + (accessToken != null) +
                ", hasRefreshToken=" + (refreshToken != null) +
                '}';
    }
}
