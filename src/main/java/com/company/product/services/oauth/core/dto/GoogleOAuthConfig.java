package com.company.product.services.oauth.core.dto;

/**
 * The Google app registration a sign-in uses: client id and secret, and the address Google sends
 * the user back to.
 */
public record GoogleOAuthConfig(String clientId, String clientSecret, String redirectUri) {

    @Override
    public String toString() {
        return "GoogleOAuthConfig{clientId='" + clientId + "', redirectUri='" + redirectUri + "'}";
    }
}
