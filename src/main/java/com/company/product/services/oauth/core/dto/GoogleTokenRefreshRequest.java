package com.company.product.services.oauth.core.dto;

/**
 * Asks Google for a new access token with a refresh token and the app's client credentials.
 */
public record GoogleTokenRefreshRequest(String refreshToken, String clientId, String clientSecret) {

    @Override
    public String toString() {
        return "GoogleTokenRefreshRequest{clientId='" + clientId + "'}";
    }
}
